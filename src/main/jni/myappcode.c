/*
 * myappcode: the intercom's sound. The child sends its microphone to the parent as 16-bit mono
 * PCM at 8 kHz, one 20 ms frame per UDP datagram to port 50005; the parent plays each frame and
 * keeps its level for the volume meter. The natives are LoadingActivity's.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define AUDIO_PORT 50005
#define FRAME_SAMPLES 160
#define RECEIVE_TIMEOUT_US 200000

/* The phone's microphone and speaker */
void audio_mic_open(void);
void audio_mic_read(short *frame, int samples);
void audio_mic_close(void);
void audio_speaker_open(void);
void audio_speaker_write(const short *frame, int samples);
void audio_speaker_close(void);

static volatile int streaming = 0;
static volatile int receiving = 0;
static volatile int volume = 0;

/* Child: sends the microphone to socket_ip until stopstreaming(). */
JNIEXPORT jboolean JNICALL
Java_com_garrelix_crossplatformintercomm_LoadingActivity_startStreamWav(JNIEnv *env, jclass cls, jstring socket_ip)
{
    struct sockaddr_in to;
    short frame[FRAME_SAMPLES];
    const char *ip;
    int sock, ok;

    if (socket_ip == NULL)
        return JNI_FALSE;
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons(AUDIO_PORT);
    ip = (*env)->GetStringUTFChars(env, socket_ip, NULL);
    ok = inet_pton(AF_INET, ip, &to.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, socket_ip, ip);
    if (!ok)
        return JNI_FALSE;
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0)
        return JNI_FALSE;

    streaming = 1;
    audio_mic_open();
    while (streaming) {
        audio_mic_read(frame, FRAME_SAMPLES);
        sendto(sock, frame, sizeof frame, 0, (struct sockaddr *) &to, sizeof to);
    }
    audio_mic_close();
    close(sock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_garrelix_crossplatformintercomm_LoadingActivity_stopstreaming(JNIEnv *env, jclass cls)
{
    streaming = 0;
}

/* Parent: plays what arrives on AUDIO_PORT until stopReciveWav(). */
JNIEXPORT void JNICALL
Java_com_garrelix_crossplatformintercomm_LoadingActivity_startReciveWav(JNIEnv *env, jclass cls)
{
    struct sockaddr_in local;
    struct timeval timeout = { 0, RECEIVE_TIMEOUT_US };
    short frame[FRAME_SAMPLES];
    int sock, samples, peak, i;
    ssize_t n;

    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0)
        return;
    memset(&local, 0, sizeof local);
    local.sin_family = AF_INET;
    local.sin_port = htons(AUDIO_PORT);
    local.sin_addr.s_addr = htonl(INADDR_ANY);
    /* The timeout lets the loop see stopReciveWav() while nothing arrives. */
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (bind(sock, (struct sockaddr *) &local, sizeof local) < 0) {
        close(sock);
        return;
    }

    volume = 0;
    receiving = 1;
    audio_speaker_open();
    while (receiving) {
        n = recv(sock, frame, sizeof frame, 0);
        if (n < 2)
            continue;
        samples = n / 2;
        audio_speaker_write(frame, samples);
        peak = 0;
        for (i = 0; i < samples; i++)
            if (abs(frame[i]) > peak)
                peak = abs(frame[i]);
        /* 0..32768 to the meter's 0..9 */
        volume = peak * 10 / 32769;
    }
    audio_speaker_close();
    close(sock);
}

JNIEXPORT void JNICALL
Java_com_garrelix_crossplatformintercomm_LoadingActivity_stopReciveWav(JNIEnv *env, jclass cls)
{
    receiving = 0;
}

JNIEXPORT jint JNICALL
Java_com_garrelix_crossplatformintercomm_LoadingActivity_getVolume(JNIEnv *env, jclass cls)
{
    return volume;
}

/* Ends both loops; each closes its socket and device as it leaves. */
JNIEXPORT void JNICALL
Java_com_garrelix_crossplatformintercomm_LoadingActivity_shutdown(JNIEnv *env, jclass cls)
{
    streaming = 0;
    receiving = 0;
}
