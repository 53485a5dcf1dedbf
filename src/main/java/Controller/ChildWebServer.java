/*
 * Answers the parent's HTTP requests on the child phone, one URI per command, on NanoHTTPD's
 * request threads. Each request first fetches the MainController, its device services and the
 * ChildActivity instance, so all three must exist before requests arrive. Status and config are
 * returned as hand-built JSON, and /image streams the latest cached frame. The command paths act
 * on the child and then fall through to a plain "OK", the exact body CommManager checks for.
 * Unknown paths get 404.
 */
package Controller;

import com.garrelix.crossplatformintercomm.ChildActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The child's web server: the parent's handshake, status, config and video frames, and its
 * torch and lullaby commands.
 */
public class ChildWebServer extends NanoHTTPD {
    public ChildWebServer() {
        // Binds CHILD_PORT, the same constant CommManager uses to build every child URL.
        super(CommManager.CHILD_PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        MainController controller = MainController.GetImpl();
        device_services services = controller.getM_pDevice_services();
        ChildActivity child = ChildActivity.GetImpl();
        Map<String, String> parms = session.getParms();
        String uri = session.getUri();
        if (uri.equals("/handshake")) {
            // Hands the caller's address to the child; the reply is the shared "OK" at the end.
            child.HandshakeCompleted(session.getRemoteIpAddress());
        } else if (uri.equals("/status")) {
            // Values go in unescaped; a battery of 0.45 and video_on of 1 give
            // {"BATTERY":"0.45","VIDEO":"1"}.
            return Json("{\"BATTERY\":\"" + services.readbatterystatus() + "\",\"VIDEO\":\"" + child.video_on + "\"}");
        } else if (uri.equals("/config")) {
            return Json("{\"PRO_UPGRADE\":\"" + (controller.IsProUpgrade() ? "1" : "0") + "\"}");
        } else if (uri.equals("/image")) {
            File image = new File(controller.getPrivateStorageDir(controller.GetContext(), "ImageCache"), "IMG_1.jpg");
            try {
                // The open file's own size: the child may swap in a newer frame meanwhile.
                // NanoHTTPD closes the stream once it is sent.
                FileInputStream in = new FileInputStream(image);
                return newFixedLengthResponse(Response.Status.OK, "image/jpeg", in, in.getChannel().size());
            } catch (IOException e) {
                // A frame file that does not exist throws FileNotFoundException, which is an
                // IOException, so before the first frame is cached the parent gets 404.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No image");
            }
        } else if (uri.equals("/flash")) {
            // Only on=1 lights the torch; on=0, any other value or a missing parameter turns it
            // off.
            if ("1".equals(parms.get("on")))
                services.toggleLight(child.get_camera_instance());
            else
                services.turnLightOff(child.get_camera_instance());
        } else if (uri.equals("/play")) {
            services.play_music(parms.get("file"));
        } else if (uri.equals("/stop")) {
            services.stop_music();
        } else {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        return newFixedLengthResponse("OK");
    }

    private Response Json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }
}
