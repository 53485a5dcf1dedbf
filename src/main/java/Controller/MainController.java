/*
 * Keeps one process-wide instance holding the shared Context, device services, billing helper and
 * the child's web server, reachable through GetImpl once the constructor has run. The child side
 * starts and stops the web server here. The parent side starts its search through StartParent. The
 * pro-upgrade state is read from, and bought through, the billing helper.
 */
package Controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.vending.billing.IabHelper;
import com.garrelix.crossplatformintercomm.ParentActivity;

import java.io.File;
import java.io.IOException;

/**
 * Holds what both units share: the context, the device services, the child's web server and the
 * billing helper. Created once on LoadingActivity's splash thread, so it makes no Handlers.
 */
public class MainController {
    private static final String TAG = "MainController";
    private static final String SKU_PRO_UPGRADE = "pro_upgrade";
    private static final int RC_PRO_UPGRADE = 10001;
    private static MainController m_pMainController;

    private final Context m_pContext;
    private final device_services m_pDevice_services;
    private final IabHelper m_pIabHelper;
    private ChildWebServer m_pWebServer;

    public MainController(Context context) {
        m_pContext = context;
        m_pDevice_services = new device_services(context);
        m_pIabHelper = new IabHelper(context);
        // GetImpl returns null until this runs, and a second construction replaces the instance.
        m_pMainController = this;
    }

    public static MainController GetImpl() {
        return m_pMainController;
    }

    public Context GetContext() {
        return m_pContext;
    }

    public device_services getM_pDevice_services() {
        return m_pDevice_services;
    }

    public File getPrivateStorageDir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        // The result is ignored, so a folder that already exists is not an error.
        dir.mkdirs();
        return dir;
    }

    public synchronized void StartWebServer() throws IOException {
        // Synchronized with StopWebServer so the port cannot be bound twice. If start() throws,
        // the field stays null and a later call tries again.
        if (m_pWebServer == null) {
            ChildWebServer server = new ChildWebServer();
            server.start();
            m_pWebServer = server;
        }
    }

    public synchronized void StopWebServer() {
        if (m_pWebServer != null) {
            m_pWebServer.stop();
            m_pWebServer = null;
        }
    }

    /**
     * "-1" without WiFi; else the child's IP once the handshake passed, or null once stopped.
     */
    public String StartParent() {
        if (CommManager.GetImpl().GetOwnIp() == null)
            return "-1";
        return HandShakeController.GetImpl().StartHandShake();
    }

    public boolean IsProUpgrade() {
        // This is also the value the child reports to the parent through /config.
        return m_pIabHelper.isPurchased(SKU_PRO_UPGRADE);
    }

    public void DoProUpgrade(Activity activity) {
        m_pIabHelper.launchPurchaseFlow(activity, SKU_PRO_UPGRADE, RC_PRO_UPGRADE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(boolean success, String sku) {
                        Log.d(TAG, "Pro upgrade purchase finished: " + success);
                        // The evaluation timer starts only when the purchase succeeded and a
                        // ParentActivity instance exists.
                        if (success && ParentActivity.GetImpl() != null)
                            ParentActivity.GetImpl().StartEvaluationTimer();
                    }
                });
    }

    public IabHelper GetIAB() {
        return m_pIabHelper;
    }
}
