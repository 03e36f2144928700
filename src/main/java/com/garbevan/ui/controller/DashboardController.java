/*
 * Handles dashboard commands sent from the web UI: leaving for a pended page or closing, reloading
 * home, showing native alert dialogs, and several commands that are only acknowledged with OK.
 * Most commands set the request status synchronously. alert instead marks the request as waiting
 * and sends the callback when the dialog is dismissed, or at once when the dashboard is not shown.
 */
package com.garbevan.ui.controller;

import android.content.DialogInterface;

import com.garbevan.GarbevanController;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.ui.parts.GarbevanAlertDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class DashboardController extends NativeController {

    /**
     * The marker includes the '=', so splitting the URL on it leaves the encoded target as the
     * second element. Anything after the marker, later query parameters included, is taken as the
     * target.
     */
    public static final String QUERY_PENDED_URL = "dashboard_pended_url=";

    public void go_to_pended_page() {
        String url = request.dashboard.getUrl();
        // Without a pended target the dashboard is dismissed instead. With one, for example a URL
        // ending in "dashboard_pended_url=a%2Fb", the dashboard loads the decoded "a/b".
        if (url.contains(QUERY_PENDED_URL)) {
            String[] url_array = request.dashboard.getUrl().split(QUERY_PENDED_URL);
            try {
                PNLog.i(LogFilter.DASHBOARD, "Pended URL is " + url_array[1]);
                String url_tmp = URLDecoder.decode(url_array[1], "UTF-8");
                request.dashboard.loadUrl(url_tmp);
                request.setAsOk();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request.setAsError("Pended URL is invalid");
            }
        } else {
            request.requestController.dismissDashboard();
            request.setAsOk();
        }
    }

    public void showIndicator() {
        request.setAsOk();
    }

    public void hideIndicator() {
        request.setAsOk();
    }

    public void show_home() {
        PNLog.d(LogFilter.DASHBOARD, "DashboardController::show_home has been called.");
        if (request.dashboard != null) {
            request.dashboard.loadHome();
            request.setAsOk();
        } else {
            request.setAsError("Dashboard is null");
        }
    }

    public void show_indicator() {
        request.setAsOk();
    }

    public void hide_indicator() {
        request.setAsOk();
    }

    public void set_caption() {
        request.setAsOk();
    }

    public void set_header_buttons_mode() {
        request.setAsOk();
    }

    public void close() {
        // Dismissing needs a request controller; without one the command fails with a bare error.
        if (request.requestController != null) {
            request.requestController.dismissDashboard();
            request.setAsOk();
        }
        else {
            request.setAsError();
        }
    }

    public void alert() {
        PNLog.d(LogFilter.DASHBOARD, "Dashboard/alert");
        final GarbevanController garbevan = GarbevanController.getInstance();
        request.waitForServerResponse();
        Map<String, String> params = request.getParams();
        String title = params.get("title");
        String message = params.get("message");
        String raw_buttons = params.get("buttons");
        // buttons is a comma-separated label list. "Yes,No" gives an OK/Cancel dialog labelled Yes
        // and No. One label, or three or more, gives a single-button dialog labelled with the
        // first.
        String[] buttons = raw_buttons.split(",");
        PNLog.d(LogFilter.DASHBOARD, title + ":" + message + ": button length " + buttons.length);
        if (request.dashboard.isShown()) {
            // OK is set before the dialog opens, and a cancel replaces it with an error. The
            // result is sent only from the dismiss listener.
            request.setAsOk();

            GarbevanAlertDialog dialog;
            if (buttons.length == 2) {
                dialog = garbevan.garbevanAlertOKCancel(buttons[0], title, message);
                if (dialog != null) {
                    dialog.getCancelButton().setText(buttons[1]);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            request.setAsError("tap cancel button.");
                        }
                    });
                }
            } else {
                dialog = garbevan.garbevanAlertOK(title, message);
                if (dialog != null) {
                    dialog.getOkButton().setText(buttons[0]);
                }
            }
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        request.performCallback();
                    }
                });
                dialog.show();
            }
        } else {
            // When the dashboard is hidden, no dialog is shown and the error is sent immediately.
            PNLog.d(LogFilter.DASHBOARD, "Dashboard didn't shown.");
            request.setAsError("Dashboard didn't shown.");
            request.performCallback();
        }
    }

}
