/*
 * Builds Material Dialogs builders in the light theme for confirmations, option menus, report
 * choices and a blocking progress dialog. The one-button, two-button and string overloads all
 * funnel into createSimpleDialogBuilder(Context), which supplies the theme. The menu builders turn
 * the string resource ids in the static arrays into item labels. Each method returns a builder, so
 * the caller can add options and then show the dialog.
 */
package jp.co.evrerio.irodori.helper;

import android.app.ProgressDialog;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.ArrayList;

import jp.co.evrerio.irodori.R;

public class DialogHelper {

    /**
     * Chooses between MY_MENU and OTHER_USER_MENU. Any value other than MyMenu, including null,
     * gets the other-user menu.
     */
    public enum MenuType {
        MyMenu,
        OtherUserMenu
    }

    /**
     * The position of each id in these arrays is the position that the list callback receives when
     * that item is tapped.
     */
    public static int[] MY_MENU = new int[]{R.string.menu_item_post_delete};
    public static int[] OTHER_USER_MENU = new int[]{R.string.menu_item_report};

    public static int[] TOOLBAR_USER_MENU = new int[]{R.string.menu_item_block};

    /**
     * The single button this overload adds is the negative one, so it carries no positive
     * callback.
     */
    public static MaterialDialog.Builder createSimpleDialogBuilder(Context context, int autoCancelTextStringResource) {
        return createSimpleDialogBuilder(context).negativeText(context.getString(autoCancelTextStringResource));
    }

    public static MaterialDialog.Builder createSimpleDialogBuilder(Context context, int okTextStringResource, int cancelTextStringResource) {
        return createSimpleDialogBuilder(context).positiveText(context.getString(okTextStringResource)).negativeText(context.getString(cancelTextStringResource));
    }

    public static MaterialDialog.Builder createSimpleDialogBuilder(Context context, String okTextString, String cancelTextString) {
        return createSimpleDialogBuilder(context).positiveText(okTextString).negativeText(cancelTextString);
    }

    public static MaterialDialog.Builder createSimpleDialogBuilder(Context context) {
        return new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT);
    }

    /**
     * Labels are resolved through the context every time the dialog is built, so they follow the
     * current language.
     */
    public static MaterialDialog.Builder createOptionMenuDialog(MenuType menuType, Context context, MaterialDialog.ListCallback listCallback) {
        ArrayList<String> menuItems = new ArrayList<>();
        if (menuType == MenuType.MyMenu) {
            for (int MyMenuStringResource: MY_MENU) {
                menuItems.add(context.getString(MyMenuStringResource));
            }
        } else {
            for (int OtherUserMenuStringResource: OTHER_USER_MENU) {
                menuItems.add(context.getString(OtherUserMenuStringResource));
            }
        }
        return new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .items(menuItems)
                .itemsCallback(listCallback);
    }

    public static MaterialDialog.Builder createUserMenuDialog(Context context, MaterialDialog.ListCallback listCallback) {
        ArrayList<String> menuItems = new ArrayList<>();
        for (int OtherUserMenuStringResource: TOOLBAR_USER_MENU) {
            menuItems.add(context.getString(OtherUserMenuStringResource));
        }
        return new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .items(menuItems)
                .itemsCallback(listCallback);
    }

    /**
     * cancelable(false) stops the back key and outside taps from closing the dialog, so it closes
     * only through its buttons. Only the "yes" button is wired to positiveCallback.
     */
    public static MaterialDialog.Builder displayPostDeleteConfirmationDialog(Context context, MaterialDialog.SingleButtonCallback positiveCallback) {
        String yesButtonText = context.getString(R.string.common_yes);
        String cancelButtonText = context.getString(R.string.common_cancel);
        String title = context.getString(R.string.delete_post_title);
        String withoutHistoryContent = context.getString(R.string.delete_post_content);
        return createSimpleDialogBuilder(context, yesButtonText, cancelButtonText)
                .title(title)
                .content(withoutHistoryContent)
                .onPositive(positiveCallback)
                .cancelable(false);
    }

    /**
     * The preselected index is reportContentData.length, one past the last item, so nothing starts
     * checked. For example, four reasons give index 4, which matches no row. A null array throws
     * when length is read.
     */
    public static MaterialDialog.Builder createPostReportDialog(Context context, String title, String okText, String[] reportContentData, MaterialDialog.ListCallbackSingleChoice listCallbackSingleChoice) {
        MaterialDialog.Builder dialogBuilder = createSimpleDialogBuilder(context);
        return dialogBuilder.title(title).items(reportContentData).positiveText(okText).negativeText(context.getString(R.string.common_cancel)).itemsCallbackSingleChoice(reportContentData.length, listCallbackSingleChoice);
    }

    /**
     * The dialog cannot be cancelled by the user, so the caller must dismiss it when reporting
     * ends.
     */
    public static ProgressDialog getReportProgressDialog(Context context) {
        ProgressDialog progressReportDialog = new ProgressDialog(context);
        progressReportDialog.setCancelable(false);
        progressReportDialog.setMessage(context.getString(R.string.comment_reporting));
        return progressReportDialog;
    }
}
