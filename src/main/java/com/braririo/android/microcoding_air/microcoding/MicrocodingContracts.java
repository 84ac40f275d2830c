/*
 * Declares paired base types for the micro-coding screens as nested abstract classes. In each
 * pair, the class named as a view extends BasePresenter typed with its partner, and the class
 * named as a presenter extends PresenterFragment or BlocklyBaseFragment typed with the first, so
 * each side is statically bound to the other. Fragments built on BlocklyBaseFragment also inherit
 * its toast helper and tracker field.
 */
package com.braririo.android.microcoding_air.microcoding;

import android.arch.lifecycle.LiveData;
import android.graphics.drawable.Drawable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.blockly.model.LevelAll;
import com.braririo.android.microcoding_air.BasePresenter;
import com.braririo.android.microcoding_air.PresenterFragment;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.data.settings.AppSettings;
import com.braririo.android.microcoding_air.microcoding.programlist.remote.RemoteTaskManager;
import com.braririo.android.microcoding_air.microcoding.programlist.selection.ProgramSelectionAdapter;
import com.braririo.lib.microcodingserviceclient.model.ServiceProgramInfo;
import com.braririo.lib.microcodingserviceclient.model.ServiceTaskInfo;
import com.braririo.lib.nuwaoauthjavaclient.OAuthClient;
import com.braririo.lib.nuwaoauthjavaclient.view.NuwaOAuthWebView;

import java.util.Collection;
import java.util.List;

/**
 * Classes and interfaces nested in an interface are implicitly public and static, so each is used
 * as MicrocodingContracts.Name and needs no outer instance.
 */
public interface MicrocodingContracts {

    interface ProgramSourceContracts {
        /**
         * There are two sources, so any switch over this enum must handle both LOCAL and ROBOTICS.
         */
        enum ProgramSource {
            LOCAL,
            ROBOTICS
        }
    }

    interface ProgramCallback {
        /**
         * Takes no arguments and returns nothing, so it can only signal that something happened.
         */
        void onCallback();
    }

    // program listing
    abstract class ProgramListView extends BasePresenter<ProgramListFragmentPresenter> {
        /**
         * The wildcard lets an implementation return a collection of any MCProgram subtype.
         * Callers can read from it but cannot add to it.
         */
        public abstract Collection<? extends MCProgram> getProgramCollection();

    }

    /**
     * The fragment half of the first listing pair. Through BlocklyBaseFragment it inherits
     * showToast and the tracker field.
     */
    abstract class ProgramListFragmentPresenter extends BlocklyBaseFragment<ProgramListView> {

    }

    /**
     * Typed with the plain BasePresenter, so it has no paired View class in this file.
     */
    abstract class SimpleFragment extends PresenterFragment<BasePresenter> {

    }

    abstract class ProgramNameView extends BasePresenter<ProgramNamePresenter> {

        /**
         * String is final, so the wildcard admits only String elements.
         */
        public abstract Collection<? extends String> getNameSuggestions();

        public abstract int[] getNameLengths();

        public abstract int getNameMaxLength();
    }

    abstract class ProgramNamePresenter extends BlocklyBaseFragment<ProgramNameView> {
        public abstract void validateName();

        /**
         * The presenter argument is typed Object, so any value compiles and implementations must
         * check or cast it.
         */
        public abstract void saveName(String projectName, String projectPath, Object presenter);
    }

    // contact selection
    abstract class ContactSelectionView extends BasePresenter<ContactSelectionPresenter> {

        /**
         * Receives one Contact at a time rather than a list.
         */
        public abstract void showContactList(Contact contact);

        public abstract Contact getSelectedContact();

        public abstract void clearSelection();
    }

    /**
     * Extends PresenterFragment directly, so, unlike the Blockly-based fragments, it has no
     * showToast helper.
     */
    abstract class ContactSelectionPresenter extends PresenterFragment<ContactSelectionView> {

        public abstract void loadContactList();

        public abstract void onContactListChanged();
    }

    // google sign in
    abstract class GoogleSignInView extends BasePresenter<GoogleSignInPresenter> {

        /**
         * Receives the Play services Task for the sign-in account rather than the account itself.
         */
        public abstract void handleSignInResult(com.google.android.gms.tasks.Task<GoogleSignInAccount> task);

        public abstract void showSignIn();
    }

    abstract class GoogleSignInPresenter extends PresenterFragment<GoogleSignInView> {

        public abstract void signIn();

        /**
         * Takes the token to sign out with as a plain string.
         */
        public abstract void signOut(String authToken);
    }

    // oauth
    abstract class OAuthView extends BasePresenter<OAuthPresenter> {

        public abstract void setOAuthCallback(OAuthCallback callback);

        /**
         * The OAuth client and web view are both passed in, so this contract does not require the
         * view to keep them between calls.
         */
        public abstract void loadOAuthPage(OAuthClient mClient, NuwaOAuthWebView webView);

        /**
         * As a member interface it is implicitly static; setOAuthCallback takes an instance of it.
         */
        public interface OAuthCallback {
            void onOAuthDone();
        }

        public abstract void onOAuthCode(String code);

        public abstract boolean isOAuthLoaded();
    }

    /**
     * Declares no members; only its type argument ties it to OAuthView.
     */
    abstract class OAuthPresenter extends PresenterFragment<OAuthView> {

    }

    abstract class ProgramSelectionView extends BasePresenter<ProgramSelectionPresenter> {

        /**
         * Returns LiveData, so callers observe the list rather than receive it once. The effect of
         * the flag is left to the implementation.
         */
        public abstract LiveData<List<ProgramSelectionAdapter.SelectableProgram>> getProgramSelectionList(boolean reload);

        public abstract void setSelectionMode(boolean sync);

        public abstract void showSelectionList();

        public abstract void clearSelectionList();

        public abstract void showSelectionEmpty();

        public abstract void hideSelectionEmpty();

        public abstract int getSelectionCount();
    }

    abstract class ProgramSelectionPresenter extends BlocklyBaseFragment<ProgramSelectionView> {

        public abstract void loadSelection();

        /**
         * This hook, the page-changed hook and the item-moved hook share one signature: an int
         * offset, a float toolbar position and an int toolbar minimum.
         */
        public abstract void onSelectionScrolled(int offsetY, float toolbarY, int toolbarMinY);

        /**
         * Receives the finished RemoteTaskManager task.
         */
        public abstract void onSelectionResult(RemoteTaskManager.RemoteTask task);

        public abstract void onSelectionPageChanged(int offsetY, float toolbarY, int toolbarMinY);

        public abstract void onSelectionItemMoved(int offsetY, float toolbarY, int toolbarMinY);

        public abstract void onSelectionStart();

        public abstract void onSelectionStop();

        public abstract void onSelectionCancel();

        public abstract void onSelectionDone();

        public abstract void onSelectionRefresh();

        public abstract void onSelectionClear();

        public abstract void onSelectionEnd();
    }

    // program sync
    abstract class ProgramSyncView extends BasePresenter<ProgramSyncPresenter> {

        public abstract void showSyncing();

        public abstract void showSyncDone();

        public abstract void showSyncFailed();

        public abstract void hideSyncing();

        public abstract void showSyncRetry();
    }

    /**
     * Both show methods take a loadMore flag beside the list. One is for synced ServiceProgramInfo
     * items, the other for unsynced ServiceTaskInfo items.
     */
    abstract class ProgramSyncPresenter extends BlocklyBaseFragment<ProgramSyncView> {

        public abstract void showSyncedPrograms(List<ServiceProgramInfo> list, boolean loadMore);

        public abstract void showUnsyncedPrograms(List<ServiceTaskInfo> list, boolean loadMore);

        public abstract void onSyncStarted();

        public abstract void onSyncStopped();

        public abstract void onSyncRetry();

        public abstract void onSyncClosed();
    }

    // program download
    abstract class ProgramDownloadView extends BasePresenter<ProgramDownloadPresenter> {
        /**
         * Progress is a plain int, and no range is fixed by this declaration.
         */
        public abstract void showDownloadProgress(int progress);
    }

    /**
     * Built on PresenterFragment, so it inherits no toast helper.
     */
    abstract class ProgramDownloadPresenter extends PresenterFragment<ProgramDownloadView> {
        public abstract void startDownload();

        public abstract void onDownloadFinished();

        public abstract void onDownloadFailed();
    }

    // program listing
    abstract class ProgramListView2 extends BasePresenter<ProgramListFragmentPresenter2> {

        public abstract void showProgramList();

        public abstract void showEmptyState();

        public abstract void hideEmptyState();
    }

    /**
     * The second listing pair, which works on ServiceTaskInfo lists rather than the MCProgram
     * collection of the first.
     */
    abstract class ProgramListFragmentPresenter2 extends BlocklyBaseFragment<ProgramListView2> {

        public abstract void showPrograms(List<ServiceTaskInfo> list, boolean loadMore);

        public abstract void onListRefreshed();

        public abstract void onListScrolled();

        public abstract void onListItemClicked();

        public abstract void onListItemLongClicked();
    }

    // share program
    abstract class SharePresenterBase extends BlocklyBaseFragment<ShareView2> {

        public abstract void loadShareData();

        public abstract void showShareProgram(MCProgram program);
    }

    /**
     * Pairs with SharePresenterBase. ShareView and SharePresenter below form a separate share pair
     * with overlapping methods.
     */
    abstract class ShareView2 extends BasePresenter<SharePresenterBase> {

        /**
         * The two arrays are passed as given, and no length relation between them is enforced
         * here.
         */
        public abstract String buildShareText(String[] fields, String[] shareOptions);

        public abstract void setShareType(int type);

        public abstract void setShareUrl(String url);

        public abstract int getShareType();
    }

    /**
     * Paired with ShareView, which also exposes the MCProgram being shared.
     */
    abstract class SharePresenter extends BlocklyBaseFragment<ShareView> {

        public abstract void startShare();

        public abstract void setShareEnabled(boolean enabled);

        public abstract void onShareDone();
    }

    abstract class ShareView extends BasePresenter<SharePresenter> {

        public abstract void setShareUrl(String url);

        /**
         * Takes a root path and a relative image path as two separate strings.
         */
        public abstract void setShareTitle(String boardRootPath, String imageRelativePath);

        public abstract String buildShareText(String[] fields, String[] shareOptions);

        public abstract void setShareType(int type);

        public abstract MCProgram getShareProgram();
    }

    /**
     * Declared before UploadView; Java allows this forward reference in the type argument.
     */
    abstract class UploadPresenter extends PresenterFragment<UploadView> {

        public abstract void upload(String boardDir, String programPath);

        /**
         * The result arrives as a list of ServiceProgramInfo.
         */
        public abstract void onUploadFinished(List<ServiceProgramInfo> response);
    }

    abstract class UploadView extends BasePresenter<UploadPresenter> {

        public abstract void showUploadStatus();
    }

    abstract class LoginPresenter extends PresenterFragment<LoginView> {

        public abstract void login(String account, String password);

    }

    abstract class LoginView extends BasePresenter<LoginPresenter> {

        public abstract void showLoginError(String method);

        public abstract void setLoginProgress(boolean loggedIn);

        public abstract void showLoginForm();

        public abstract void setItemName(String itemName);
    }

    abstract class ProgramSettingsPresenter extends PresenterFragment<ProgramSettingsView> {

        public abstract void loadSettings();

        /**
         * Receives the whole MCProgram to save.
         */
        public abstract void saveSettings(MCProgram program);

        public abstract void onSettingsChanged();

        public abstract void onSettingsSaved();
    }

    abstract class ProgramSettingsView extends BasePresenter<ProgramSettingsPresenter> {

        public abstract void setProgramName(String name);

        public abstract void setProgramDescription(String description);

        /**
         * The view hands out the AppSettings object and the thumbnail Drawable, so the presenter
         * reads them through the view.
         */
        public abstract AppSettings getSettings();

        public abstract Drawable getThumbnail();

        public abstract void showDeleteDialog();

        public abstract void showShareDialog();

        public abstract void setItemName(String itemName);
    }

    /**
     * Same shape as the contact-selection pair, with singular method names.
     */
    abstract class ContactPresenter extends PresenterFragment<ContactView> {

        public abstract void loadContact();

        public abstract void onContactChanged();
    }

    abstract class ContactView extends BasePresenter<ContactPresenter> {

        public abstract void showContact(Contact contact);

        public abstract Contact getContact();

        public abstract void clearContact();
    }

    // levels
    abstract class LevelView extends BasePresenter<LevelPresenter> {

        /**
         * Levels are opened by a String id but checked for unlock by an int, so callers must hold
         * both forms.
         */
        public abstract void openLevel(String levelId);

        public abstract boolean isLevelUnlocked(int level);

        public abstract void loadLevels();

        /**
         * Returns the whole LevelAll model at once.
         */
        public abstract LevelAll getAllLevels();

        public abstract void refreshLevels();
    }

    /**
     * The only declared method is showLevels; loading and refreshing are declared on the view
     * side.
     */
    abstract class LevelPresenter extends BlocklyBaseFragment<LevelView> {

        public abstract void showLevels();
    }

    // home: the user button leads to pre-login, profile creation or the signed-in user's profile
    abstract class ContactPickerView extends BasePresenter<ContactPickerPresenter> {

        public abstract void handleUserClick();

        public abstract void sendQuitCommand();
    }

    abstract class ContactPickerPresenter extends BlocklyBaseFragment<ContactPickerView> {

        public abstract void loadEditor();

        /**
         * Receives a single Contact from the editor.
         */
        public abstract void onEditorContact(Contact contact);

        public abstract void onEditorClosed();
    }
}
