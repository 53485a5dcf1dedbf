/*
 * Stand-in for the phone's microphone and speaker, which this machine lacks.
 * The microphone reads 16-bit mono 8 kHz PCM from the WAV file named by MYAPPCODE_MIC, looping
 * and paced in real time; it gives silence when the variable is unset or the file can't be read.
 * The speaker appends the PCM that it is given to the file named by MYAPPCODE_SPEAKER, and
 * discards it when the variable is unset.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SAMPLE_RATE 8000

static FILE *mic = NULL;
static long mic_data_start, mic_data_end;
static struct timespec mic_next;
static FILE *speaker = NULL;

/* Finds the WAV file's data chunk; returns 0 when there is none. */
static int find_data(FILE *f)
{
    unsigned char header[12], chunk[8];
    unsigned long size;

    if (fread(header, 1, 12, f) != 12 || memcmp(header, "RIFF", 4) || memcmp(header + 8, "WAVE", 4))
        return 0;
    while (fread(chunk, 1, 8, f) == 8) {
        size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (unsigned long) chunk[7] << 24;
        if (!memcmp(chunk, "data", 4)) {
            mic_data_start = ftell(f);
            mic_data_end = mic_data_start + (long) size;
            return size > 0;
        }
        fseek(f, (long) (size + (size & 1)), SEEK_CUR);
    }
    return 0;
}

void audio_mic_open(void)
{
    const char *path = getenv("MYAPPCODE_MIC");

    mic = path ? fopen(path, "rb") : NULL;
    if (mic && !find_data(mic)) {
        fclose(mic);
        mic = NULL;
    }
    clock_gettime(CLOCK_MONOTONIC, &mic_next);
}

void audio_mic_read(short *frame, int samples)
{
    int got = 0;
    long left;
    size_t n;

    mic_next.tv_nsec += (long) samples * 1000000000L / SAMPLE_RATE;
    if (mic_next.tv_nsec >= 1000000000L) {
        mic_next.tv_sec++;
        mic_next.tv_nsec -= 1000000000L;
    }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &mic_next, NULL);

    while (mic && got < samples) {
        left = (mic_data_end - ftell(mic)) / 2;
        if (left <= 0) {
            fseek(mic, mic_data_start, SEEK_SET);
            continue;
        }
        n = fread(frame + got, 2, left < samples - got ? left : samples - got, mic);
        if (n == 0)
            break;
        got += n;
    }
    memset(frame + got, 0, (samples - got) * 2);
}

void audio_mic_close(void)
{
    if (mic)
        fclose(mic);
    mic = NULL;
}

void audio_speaker_open(void)
{
    const char *path = getenv("MYAPPCODE_SPEAKER");

    speaker = path ? fopen(path, "ab") : NULL;
}

void audio_speaker_write(const short *frame, int samples)
{
    if (speaker) {
        fwrite(frame, 2, samples, speaker);
        fflush(speaker);
    }
}

void audio_speaker_close(void)
{
    if (speaker)
        fclose(speaker);
    speaker = NULL;
}
