/*
 * Prompts the player to install a newer version of the game. updateRecommendation shows a dialog
 * and, when it is dismissed, opens the stored market URL in one of two store apps. Before leaving
 * for the store it saves an updating flag, which checkUpdateState reads back later. Opening the
 * store, and closing either not-found dialog, each call setShowUpdatingDialog(false) on the
 * controller.
 */
package com.garbevan.api.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;

import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.MarketUtil;
import com.garbevan.api.util.Preferences;
import com.garbevan.ui.parts.GarbevanAlertDialog;

public class ForceUpdateManager {

    /**
     * Returns the saved flag that updateRecommendation sets just before it opens the store.
     */
    public boolean checkUpdateState() {
        final GarbevanController garbevan = GarbevanController.getInstance();
        Context context = garbevan.getAppContext();
        return Preferences.getUpdateStateFlag(context);
    }

    public void updateRecommendation() {
        final GarbevanController garbevan = GarbevanController.getInstance();
        // 新しいバージョンへの更新を促すメッセージ表示
        Context context = garbevan.getAppContext();
        GarbevanAlertDialog dialog = new GarbevanAlertDialog(
                context,
                garbevan.getConfig().mGameTitle,
                context.getString(R.string.PN_UI_Click_here_to_get_new_version)
                , 0);
        dialog.getOkButton().setText(context.getString(R.string.PN_OK));
        // The store is opened on dismiss rather than on a button click, so any way of closing the
        // dialog leads to it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // アップデートボタンがクリックされた
                Context context = garbevan.getAppContext();
                String marketURL = Preferences.getGameInfomation(context).getMarketURL();
                // A null URL shows the not-found dialog; a non-null URL that matches neither store
                // prefix does nothing further.
                if (marketURL != null) {
                    if (isAndroidMarketApp(marketURL) || isAuoneMarket(marketURL)) {
                        try {
                            // 更新誘導中フラグ
                            Preferences.enableUpdateStateFlag(context);
                            MarketUtil.gotoAndroidMarket(context, marketURL);
                            garbevan.setShowUpdatingDialog(false);
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no activity can handle the store URL, so the player is
                            // told which store app could not be found.
                            notFoundMarketApp(marketURL);
                        }
                    }
                } else {
                    notFoundMarketURL();
                }
            }
        });
        dialog.show();
    }

    /**
     * Picks the message from the URL prefix; this is only reached from inside the prefix check, so
     * one of the two messages always applies.
     */
    private void notFoundMarketApp(String marketURL) {
        String title = "Market Not Found";
        String message = "";
        if (isAndroidMarketApp(marketURL)) {
            message = "android market not found.";
        }
        if (isAuoneMarket(marketURL)) {
            message = "auone market not found.";
        }

        Context context = GarbevanController.getInstance().getAppContext();
        final GarbevanController garbevan = GarbevanController.getInstance();
        GarbevanAlertDialog dialog = garbevan.garbevanAlertOK(title, message);
        // garbevanAlertOK may return null, in which case nothing is shown.
        if (dialog != null) {
            dialog.getOkButton().setText(context.getString(R.string.PN_OK));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 完了ボタンがクリックされたと見なす
                    garbevan.setShowUpdatingDialog(false);
                }
            });
            dialog.show();
        }
    }

    private void notFoundMarketURL() {
        Context context = GarbevanController.getInstance().getAppContext();
        final GarbevanController garbevan = GarbevanController.getInstance();
        GarbevanAlertDialog dialog = garbevan.garbevanAlertOK(
                "MarketURL Not Found",
                "please update from market.");
        if (dialog != null) {
            dialog.getOkButton().setText(context.getString(R.string.PN_OK));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 完了ボタンがクリックされたと見なす
                    garbevan.setShowUpdatingDialog(false);
                }
            });
            dialog.show();
        }
    }

    private boolean isAndroidMarketApp(String marketUrl) {
        String prefix = "market://search?q=pname:";
        if (marketUrl.indexOf(prefix) == 0) {
            return true;
        }
        return false;
    }

    private boolean isAuoneMarket(String marketUrl) {
        String prefix = "auonemkt://details?id=";
        if (marketUrl.indexOf(prefix) == 0) {
            return true;
        }
        return false;
    }
}
