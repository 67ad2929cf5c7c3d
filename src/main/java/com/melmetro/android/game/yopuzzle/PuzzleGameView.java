/*
 * Runs one puzzle round inside a FrameLayout that stacks the board, a full-picture preview, a
 * loading/error screen and a single-slot flipper for panels and menus. setGameData builds a board
 * for the game type and calls reloadPicture, which asks the album loader for a bitmap. The
 * loader's replies, and messages from panels and the board, all come back through uiHandler into
 * handleMessage. A loaded bitmap reaches onPuzzleReady, and the board's completion callback
 * reaches onPuzzleComplete. A one-second timer tick can end a countdown round in onPuzzleFinish.
 * Navigation leaves through the outer handler given to the constructor, and setGameData must run
 * before play, saving or resuming, since those read puzzleData and actions.
 */
package com.melmetro.android.game.yopuzzle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.album.AlbumSource;
import com.melmetro.android.game.yopuzzle.board.DragView;
import com.melmetro.android.game.yopuzzle.board.GapBoardView;
import com.melmetro.android.game.yopuzzle.board.PuzzleView;
import com.melmetro.android.game.yopuzzle.board.ScrambleView;
import com.melmetro.android.game.yopuzzle.board.ShuffleBoardView;
import com.melmetro.android.game.yopuzzle.board.SlideBoardView;
import com.melmetro.android.game.yopuzzle.board.SwapBoardView;
import com.melmetro.android.game.yopuzzle.board.ToggleGameView;
import com.melmetro.android.game.yopuzzle.board.WrapBoardView;
import com.melmetro.android.game.yopuzzle.panel.DriftBottlePanel;
import com.melmetro.android.game.yopuzzle.panel.GameMenuPanel;
import com.melmetro.android.game.yopuzzle.panel.LevelDonePanel;
import com.melmetro.android.game.yopuzzle.panel.LevelLoseView;
import com.melmetro.android.game.yopuzzle.panel.MasterNamePanel;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Later addView calls draw on top, so the board is inserted at child index 0 and stays beneath the
 * panel flipper, the picture preview and the loading screen.
 */
public class PuzzleGameView extends FrameLayout {
    private PuzzleGame puzzleData;
    private PuzzleView gameBoard;
    private Context context;
    private Handler handler;
    private AppSettings settings;
    /**
     * Round phase, as the code assigns it: 0 loading a picture, 1 playing, 2 solved with more to
     * do, 3 countdown ran out, 4 last level solved, 5 game menu open. Touch, key, timer and dialog
     * handling all branch on it.
     */
    private int viewState = 0;
    private PuzzleActions actions;
    private Dialog confirmDialog;
    /**
     * 0 selects a countdown from levelTime; any other value counts elapsed time upward. It stays
     * -1 until setGameData copies it from the puzzle data.
     */
    private int gameMode;
    private int levelCount;
    private int timeoutCount;
    /**
     * Grows by one per timer tick only while viewState is 1. onPuzzleReady zeroes it, and it
     * becomes the time passed to addScore.
     */
    private int elapsedSeconds;
    /**
     * Uses UTC so a plain millisecond count formats as minutes and seconds with no time-zone
     * offset added.
     */
    private android.text.format.Time gameTimer;
    /**
     * setGameData sets it to 1 and each onPuzzleReady adds one, so it exceeds 10 after ten starts.
     * goToMainMenu reads it for the rate prompt.
     */
    private int puzzleStartCount;
    private MasterNamePanel masterNamePanel;
    private LevelLoseView levelLoseView;
    private LevelDonePanel levelDonePanel;
    private GameMenuPanel gameMenuPanel;
    private ImageView pictureImage;
    private View loadPictureView;
    private ViewFlipper contentFlipper;
    private ViewFlipper loadPictureFlipper;
    private SoundManager soundManager;
    private AlbumSource pictureLoader;
    /**
     * Picture load phase: 0 loading, 1 loaded, 2 load error with reload offered, 8 no picture
     * available. setBoardActive starts the timer only at 1.
     */
    private int loadState;
    private DriftBottlePanel driftBottlePanel;
    /**
     * Set when the master-name panel reports it closed (message 27). Until then, a tap after the
     * last level reopens that panel instead of the level-done panel.
     */
    private boolean masterNamePanelClosed = false;
    /**
     * True before a round is ready and again right after a solve. saveGame skips saving board
     * progress while it is true, and onPuzzleReady clears it.
     */
    private boolean firstStart = true;
    /**
     * Messages from loaders, panels and boards all arrive here, so their codes share one numbering
     * in handleMessage.
     */
    private GameHandler uiHandler = new GameHandler(this);
    /**
     * Posted 350 ms after a load starts. It shows the loading screen only if the picture has not
     * arrived by then (loadState still 0), so fast loads never flash it.
     */
    private Runnable showLoadRunnable = new Runnable() {

        public void run() {
            if (loadState == 0) {
                updateLoadState(loadState);
            }
        }
    };
    /**
     * Handles the three buttons on the loading/error screen. Each one first hides the panel
     * flipper and stops the timer.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            soundManager.playClickSound();
            switch (view.getId()) {
            case R.id.BtnReload:
                hideContent(true);
                reloadPicture();
                break;
            case R.id.BtnMainMenu:
                hideContent(true);
                goToMainMenu();
                break;
            // On the last level the level number is left alone, so skipping just reloads the same
            // picture.
            case R.id.BtnSkipLevel:
                hideContent(true);
                if (!actions.isLastLevel()) {
                    puzzleData.nextLevel();
                }
                reloadPicture();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Reposts itself every 1000 ms even when not playing, but only updates the clock and counts
     * while viewState is 1. Countdown example with levelTime 60: the sixtieth counted tick shows
     * 00:01, raises elapsedSeconds to 60 and calls onPuzzleFinish without reposting.
     */
    private Runnable timerRunnable = new Runnable() {

        public void run() {
            if (viewState == 1) {
                gameBoard.setGameTime(getGameTime());
                ++elapsedSeconds;
                if (gameMode == 0 && elapsedSeconds >= puzzleData.levelTime) {
                    onPuzzleFinish();
                    return;
                }
            }
            uiHandler.postDelayed(timerRunnable, 1000L);
        }
    };
    /**
     * Id of the confirm dialog built last. The shared listener below switches on it, and
     * showConfirmDialog reuses the built dialog while the same id is asked for again.
     */
    private int dialogChoice = -1;
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        // Button id 2 carries out the action of the dialog that is open, and button id 3 backs out
        // of it.
        public void onClick(DialogInterface dialog, int id) {
            soundManager.playClickSound();
            if (id == 2) {
                switch (dialogChoice) {
                case 0:
                    hideContent(true);
                    restartPuzzle();
                    break;
                case 1:
                    // Disables the next button until the wallpaper result comes back as message 6
                    // or 7, which turns it on again.
                    levelDonePanel.updateNextButton(false);
                    actions.setWallpaper(gameBoard.getBitmap(), uiHandler);
                    break;
                case 2:
                    handler.sendEmptyMessage(7);
                    break;
                case 3:
                    // Leaving a custom round: the progress is saved and then the outer handler is
                    // sent to the select page.
                    saveGame();
                    YoPuzzle.postMessage(handler, 1, YoPuzzle.PAGE_SELECT, 0);
                    break;
                case 4:
                    goToMainMenu();
                    break;
                default:
                    break;
                }
            } else if (id == 3) {
                switch (dialogChoice) {
                case 0:
                    // Declining a restart resumes play and restarts the timer, since the restart
                    // prompt paused it.
                    hideContent(false);
                    viewState = 1;
                    break;
                case 2:
                    settings.setDontShowRate(true);
                    break;
                case 4:
                    // Declining to leave after a timeout shows the lose panel again, because the
                    // prompt path can hide the panel flipper.
                    if (viewState == 3) {
                        showLevelLose();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Holds the view only weakly, so the tick reposted every second and other pending messages do
     * not keep a discarded view alive. Once the view has been collected, messages are dropped.
     */
    private static class GameHandler extends Handler {
        private final WeakReference<PuzzleGameView> viewRef;

        public GameHandler(PuzzleGameView theView) {
            this.viewRef = new WeakReference<PuzzleGameView>(theView);
        }

        public void handleMessage(Message message) {
            PuzzleGameView view = this.viewRef.get();
            if (view != null) {
                view.handleMessage(message);
            }
        }
    }

    public PuzzleGameView(Context context, Handler handler) {
        super(context);
        this.viewState = 0;

        this.gameTimer = new Time(Time.TIMEZONE_UTC);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.context = context;
        this.handler = handler;
        this.settings = AppSettings.getInstance(context);
        this.soundManager = SoundManager.getInstance(context);
        this.gameBoard = null;
        this.gameMode = -1;

        this.timeoutCount = 0;

        // Runs before initViews, and only the viewState rules in setState apply here.
        this.setState(0);
        this.initViews();
    }

    /**
     * Does nothing when the state is unchanged and the loading screen is already on screen. Any
     * other state than 1 hides the panels, stops the timer, hides the preview and shows the
     * loading screen on child 0 (progress) or child 1 (message). State 2 offers Reload, and state
     * 8 hides it.
     */
    private void updateLoadState(int state) {
        if (state != this.loadState || !this.isLoadShown()) {
            int childIndex = 0;
            if (state == 0) {
                childIndex = 0;
            } else if (state == 2) {
                TextView msgLabel = this.loadPictureFlipper
                        .findViewById(R.id.LoadErrorTips);
                msgLabel.setText(R.string.text_load_exception);
                this.loadPictureFlipper.findViewById(R.id.BtnReload)
                        .setVisibility(View.VISIBLE);
                childIndex = 1;
            } else if (state == 8) {
                TextView tipLabel = this.loadPictureFlipper
                        .findViewById(R.id.LoadErrorTips);
                tipLabel.setText(R.string.text_no_picture);
                this.loadPictureFlipper.findViewById(R.id.BtnReload)
                        .setVisibility(View.GONE);
                childIndex = 1;
            }

            this.loadState = state;
            if (state == 1) {
                this.loadPictureFlipper.setDisplayedChild(0);
                this.loadPictureView.setVisibility(View.GONE);
            } else {
                this.loadPictureFlipper.setDisplayedChild(childIndex);
                this.hideContent(true);
                this.pictureImage.setVisibility(View.GONE);
                this.loadPictureView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks fade or slide transitions for the flipper with even odds on each call.
     */
    public static void setRandomFlipAnimation(Context ctx, ViewFlipper flipper) {
        Random rand = new Random();
        if (rand.nextBoolean()) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(ctx,
                    android.R.anim.fade_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(ctx,
                    android.R.anim.fade_out));
        } else {
            flipper.setInAnimation(AnimationUtils.loadAnimation(ctx,
                    android.R.anim.slide_in_left));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(ctx,
                    android.R.anim.slide_out_right));
        }
    }

    /**
     * Receives loader results (0 start, 1 bitmap, 2 error, 8 none), save and wallpaper results
     * (4–7), name and drift-bottle replies (10–13), and panel or menu commands (14–29). Unlisted
     * codes are ignored.
     */
    private void handleMessage(Message message) {
        boolean openMenu = false;
        switch (message.what) {
        case -1:
            this.hideContent(true);
            this.showMainMenuDialog();
            break;
        case 0:
            // After an error the loading screen is shown at once. Otherwise the load view is first
            // hidden via state 1, then loadState is forced back to 0, so the delayed runnable sees
            // a pending load and the next updateLoadState(0) is not skipped as unchanged.
            if (this.loadState == 2) {
                updateLoadState(0);
            } else {
                this.updateLoadState(1);
                this.loadState = 0;
                this.uiHandler.postDelayed(showLoadRunnable, 350L);
            }
            break;
        case 1:
            updateLoadState(1);
            // The bitmap in message.obj goes to the board before onPuzzleReady resets the board
            // and starts the round.
            this.gameBoard.setBitmap((Bitmap) message.obj);
            this.onPuzzleReady();
            break;

        case 2:
            this.updateLoadState(2);
            break;
        case 4:
            // Codes 4 to 7 answer the favorites save or wallpaper request, so each one re-enables
            // the next button that was disabled while that request ran. Code 4 appends the text in
            // message.obj to the success string.
            this.levelDonePanel.updateNextButton(true);
            String text = (String) message.obj;
            text = this.context.getResources()
                    .getString(R.string.save_sd_success)
                    + text;
            Toast.makeText(this.context, text, Toast.LENGTH_LONG).show();
            break;
        case 5:
            this.levelDonePanel.updateNextButton(true);
            text = this.context.getResources().getString(
                    R.string.save_sd_failed);
            Toast.makeText(this.context, text, Toast.LENGTH_LONG).show();
            break;
        case 6:
            this.levelDonePanel.updateNextButton(true);
            Toast.makeText(this.context, R.string.wallpaper_success,
                    Toast.LENGTH_SHORT).show();
            break;
        case 7:
            this.levelDonePanel.updateNextButton(true);
            Toast.makeText(this.context, R.string.wallpaper_failed,
                    Toast.LENGTH_SHORT).show();
            break;
        case 8:
            this.updateLoadState(8);
            this.loadState = 8;
            break;
        case 10:
            this.masterNamePanel.showSubmitted();
            break;
        case 11:
            this.masterNamePanel.showInvalid();
            break;
        case 12:
            this.driftBottlePanel.showMessage((String) message.obj);
            break;
        case 13:
            Toast.makeText(this.context, R.string.dlg_dbottle_msg_failed,
                    Toast.LENGTH_SHORT).show();
            break;
        case 14:
            this.hideContent(true);
            this.showRestartDialog();
            break;
        case 15:
            this.restartPuzzle();
            break;
        case 16:
            this.hideContent(true);
            this.reloadPicture();
            break;
        case 17:
            this.levelDonePanel.updateNextButton(false);
            this.actions
                    .saveToFavorites(this.gameBoard.getBitmap(), this.uiHandler);
            break;
        case 18:
            this.showWallpaperDialog();
            break;
        // Acts as a menu toggle: it opens the menu unless the menu is the one already showing
        // (viewState 5), and then closes it.
        case 19:
            if (this.viewState != 5) {
                openMenu = true;
            }
            this.showMenu(openMenu);
            break;
        case 20:
            // Codes 20 and 25 are forwarded to the outer handler as codes 3 and 7.
            this.handler.sendMessage(this.handler.obtainMessage(3));
            break;
        case 21:
            this.viewState = 1;
            this.showPictureFadeIn();
            break;
        // Returns to play after a panel, asks the board to update its pieces, and restarts the
        // timer.
        case 22:
            this.hideContent(false);
            this.gameBoard.updatePieces();
            this.viewState = 1;
            break;
        case 25:
            this.handler.sendMessage(this.handler.obtainMessage(7));
            break;
        case 26:
            // Cycles the board background through 0 to 4: from 4 it becomes 5 and wraps to 0.
            puzzleData.background++;
            if (puzzleData.background >= 5)
                puzzleData.background = 0;
            this.gameBoard.setBackgroundStyle(puzzleData.background);
            break;
        case 27:
            masterNamePanelClosed = true;
            showLevelDone(true);
            break;
        case 28:
            hideContent(false);
            // Closes the menu and turns the board's preview on or off. The menu's edge highlight
            // follows the value that togglePreview returns.
            gameMenuPanel.setShowEdgeHighlight(gameBoard.togglePreview());
            viewState = 1;
            break;
        case 29:
            hideContent(false);
            showSettingsDialog();
            break;
        }
    }

    /**
     * Stops the timer, hides the loading screen and preview, and makes the given view the
     * flipper's only child. Each panel therefore replaces the one shown before it.
     */
    private void showView(View view) {
        this.setTimerPaused(true);
        loadPictureView.setVisibility(View.GONE);
        pictureImage.setVisibility(View.GONE);
        contentFlipper.removeAllViews();
        contentFlipper.addView(view);
        contentFlipper.setVisibility(View.VISIBLE);
    }

    /**
     * Asking again for the id that was last built re-shows the same dialog without rebuilding it.
     * Only the rate prompt (2) can be cancelled and labels its second button "don't show"; the
     * others use "no".
     */
    private void showConfirmDialog(int dialogId) {
        if (confirmDialog != null && dialogChoice == dialogId) {
            confirmDialog.show();
            return;
        }

        boolean cancelable = false;
        int labelRes = android.R.string.no;

        int msgResId = 0;

        switch (dialogId) {
        case 0:
            msgResId = R.string.msg_confirm_restart;
            break;
        case 1:
            msgResId = R.string.confirm_wallpaper;
            break;
        case 2:
            msgResId = R.string.confirm_rategame;
            labelRes = R.string.btn_dont_show;
            cancelable = true;
            break;
        case 3:
            msgResId = R.string.dlg_dbottle_cancel_msg;
            break;
        case 4:
            msgResId = R.string.dlg_return_to_main_menu;
            break;
        }

        String title = this.context.getString(R.string.app_name);
        String msgText = this.context.getString(msgResId);
        AlertDialogHelper.AlertDialogBuilder builder = new AlertDialogHelper.AlertDialogBuilder(
                this.context);

        builder.setTitle(title).setMessage(msgText)
                .setPositiveButton(android.R.string.yes).setCancelable(cancelable);
        if (labelRes != 0) {
            builder.setNegativeButton(labelRes);
        }
        builder.setOnClickListener(dialogClickListener);

        this.confirmDialog = builder.create();
        this.confirmDialog.show();
        // Recorded after the build, so the next request for this id takes the reuse path above.
        this.dialogChoice = dialogId;
    }

    /**
     * Shows the level-done panel, built once and then reused; completed is passed on as its
     * completed flag.
     */
    private void showLevelDone(boolean completed) {
        // Code 80 also goes to the outer handler when leaving for the main menu.
        YoPuzzle.postMessage(this.handler, 80, 0, 0);
        if (this.levelDonePanel == null) {
            this.levelDonePanel = new LevelDonePanel(this.context, this.uiHandler,
                    this.settings);
        }

        this.levelDonePanel.showDone(completed, this.puzzleData.lastScore,
                this.puzzleData.totalScore);
        showView(this.levelDonePanel.getView());
    }

    /**
     * True only while the flipper is visible and holding this exact view.
     */
    private boolean isCurrentView(View view) {
        return this.contentFlipper.getVisibility() == View.VISIBLE
                && this.contentFlipper.getCurrentView() == view;
    }

    /**
     * Passing false restarts the timer rather than just leaving it alone. The tick still counts
     * only while viewState is 1.
     */
    private void hideContent(boolean pauseTimer) {
        contentFlipper.setVisibility(View.GONE);
        setTimerPaused(pauseTimer);
    }

    /**
     * Opening pauses the timer through showView, and closing resumes play and the timer.
     */
    private void showMenu(boolean show) {
        if (show) {
            showView(gameMenuPanel.getView());
            viewState = 5;
        } else {
            hideContent(false);
            viewState = 1;
        }
    }

    private void setTimerPaused(boolean paused) {
        if (paused) {
            this.stopTimer();
        } else {
            this.startTimer();
        }
    }

    /**
     * Lets each tap on a finished board show the level-done panel or hide it again.
     */
    private void toggleLevelDone(boolean completed) {
        if (this.levelDonePanel == null
                || !this.isCurrentView(this.levelDonePanel.getView())) {
            this.showLevelDone(completed);
        } else {
            hideContent(false);
        }
    }

    /**
     * Countdown example: levelTime 90 and elapsedSeconds 15 give 75000 ms, formatted as 01:15.
     * Count-up with elapsedSeconds 125 gives 02:05.
     */
    private String getGameTime() {
        if (gameMode == 0) {
            gameTimer.set(1000 * (puzzleData.levelTime - elapsedSeconds));
        } else {
            gameTimer.set(1000 * elapsedSeconds);
        }
        return gameTimer.format("%M:%S");
    }

    /**
     * createLoadView must run first because it creates pictureImage and loadPictureView. Adding
     * order puts the full-screen loading view on top, then the preview, then the panel flipper.
     */
    private void initViews() {
        contentFlipper = new ViewFlipper(context);
        contentFlipper.setFocusable(false);

        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                Gravity.CENTER);
        this.createLoadView();

        this.addView(contentFlipper, centerParams);
        contentFlipper.setVisibility(View.GONE);
        this.addView(pictureImage, centerParams);
        pictureImage.setVisibility(View.GONE);
        this.addView(loadPictureView, fillParams);
        loadPictureView.setVisibility(View.GONE);
    }

    private void showLevelLose() {
        if (levelLoseView == null) {
            // Built once and reused; inflate runs again on each showing.
            levelLoseView = new LevelLoseView(context, uiHandler);
        }
        levelLoseView.inflate();
        showView(levelLoseView.getView());
    }

    /**
     * setState(0) does not move viewState out of 3 (timed out), because the transition table has
     * no case for 3. The loader is asked for a bitmap as wide as the screen and 90% as tall, e.g.
     * 1920 px becomes 1728.
     */
    private void reloadPicture() {
        setState(0);
        pictureImage.setImageBitmap(null);
        pictureLoader.startLoading(puzzleData.currentLevel, DeviceUtil.screenWidth,
                (int) (DeviceUtil.screenHeight * 0.9), uiHandler);
    }

    private void startTimer() {
        // Removing any queued tick first keeps exactly one tick pending, so repeated starts cannot
        // make the clock count twice per second.
        this.stopTimer();
        this.uiHandler.postDelayed(timerRunnable, 1000L);
    }

    private void stopTimer() {
        this.uiHandler.removeCallbacks(this.timerRunnable);
    }

    /**
     * In custom mode with a loaded, unsolved picture the player is asked first (dialog 3), and
     * accepting that saves and leaves. The rate prompt follows a finished album, every tenth
     * launch, or more than ten puzzle starts, since puzzleStartCount starts at 1 and grows by one
     * per start.
     */
    private void goToMainMenu() {
        if (actions.isCustomMode() && viewState != 2 && loadState == 1) {
            showLeaveDriftBottleDialog();
        } else {
            saveGame();
            YoPuzzle.postMessage(this.handler, 80, 0, 0);
            YoPuzzle.postMessage(this.handler, 1, YoPuzzle.PAGE_SELECT, 0);
            if (!settings.dontShowRate) {
                if (viewState == 4) {
                    showRateDialog();
                } else if (settings.launchCount % 10L == 0L) {
                    showRateDialog();
                } else if (puzzleStartCount > 10) {
                    showRateDialog();
                }
            }
        }
    }

    /**
     * Shows the whole picture over the board with a 300 ms fade while the timer keeps running.
     * Tapping the picture fades it out again.
     */
    private void showPictureFadeIn() {
        this.hideContent(false);
        Animation anim = AnimationUtils.loadAnimation(this.context,
                android.R.anim.fade_in);
        anim.setDuration(300L);
        pictureImage.setAnimation(anim);
        pictureImage.setImageBitmap(this.gameBoard.getBitmap());
        pictureImage.setVisibility(View.VISIBLE);
    }

    private void hidePictureFadeOut() {
        Animation anim = AnimationUtils.loadAnimation(this.context,
                android.R.anim.fade_out);
        anim.setDuration(300L);
        pictureImage.setAnimation(anim);
        pictureImage.setVisibility(View.GONE);
    }

    private boolean isLoadShown() {
        return loadPictureView.isShown();
    }

    /**
     * Also builds the game menu panel, which setGameData and message 28 need, so this must run
     * during construction.
     */
    private void createLoadView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gameMenuPanel = new GameMenuPanel(context, uiHandler);
        gameMenuPanel.inflateMenu();
        this.loadPictureView = inflater.inflate(R.layout.load_picture, null,
                false);
        this.loadPictureView.setFocusable(false);
        // A clickable view consumes its touches, so taps on the loading screen do not reach the
        // views beneath it.
        this.loadPictureView.setClickable(true);
        Button reloadBtn = this.loadPictureView
                .findViewById(R.id.BtnReload);
        reloadBtn.setOnClickListener(this.buttonClickListener);
        Button backBtn = this.loadPictureView
                .findViewById(R.id.BtnMainMenu);
        backBtn.setOnClickListener(this.buttonClickListener);
        Button skipBtn = this.loadPictureView
                .findViewById(R.id.BtnSkipLevel);
        skipBtn.setOnClickListener(this.buttonClickListener);
        this.loadPictureFlipper = this.loadPictureView
                .findViewById(R.id.LoadPictureFlipper);
        PuzzleGameView.setRandomFlipAnimation(this.context,
                this.loadPictureFlipper);
        this.pictureImage = new ImageView(this.context);
        this.pictureImage.setLayoutParams(new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        this.pictureImage.setAdjustViewBounds(true);
        this.pictureImage.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                soundManager.playClickSound();
                hidePictureFadeOut();
            }
        });
    }

    private void showRestartDialog() {
        showConfirmDialog(0);
    }

    /**
     * Allowed changes: from 0 only to 1; from 1 to anything; from 5 only to 0 or 1; from 2 or 4
     * only to 0; from 3 or any other value nothing changes. Several methods assign viewState
     * directly and so bypass these rules.
     */
    private void setState(int newState) {
        int oldState = this.viewState;
        switch (this.viewState) {
        case 0:
            if (newState == 1) {
                this.viewState = 1;
            }
            break;
        case 1:
            this.viewState = newState;
            break;
        case 5:
            if (newState == 1) {
                this.viewState = 1;
            }
            if (newState == 0) {
                this.viewState = 0;
            }
            break;
        case 2:
        case 4:
            if (newState == 0) {
                this.viewState = 0;
            }
            break;
        }

        if (oldState == this.viewState) {
            ;
        }
    }

    private void showWallpaperDialog() {
        showConfirmDialog(1);
    }

    private void showRateDialog() {
        showConfirmDialog(2);
    }

    private void showLeaveDriftBottleDialog() {
        showConfirmDialog(3);
    }

    private void showMainMenuDialog() {
        showConfirmDialog(4);
    }

    /**
     * Builds a fresh dialog each time, showing the current tray, sort and shadow settings.
     */
    private void showSettingsDialog() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View settingsView = inflater.inflate(R.layout.jigsaw_settings,
                null);

        CheckBox cbPiecesTray = settingsView
                .findViewById(R.id.cb_pieces_tray);
        cbPiecesTray.setChecked(settings.showPiecesTray);

        CheckBox cbSort = settingsView.findViewById(R.id.cb_piece_sort);
        cbSort.setChecked(settings.sortPieces);

        CheckBox cbShadow = settingsView.findViewById(R.id.cb_piece_shadow);
        cbShadow.setChecked(settings.pieceShadow);

        AlertDialogHelper.AlertDialogBuilder builder = new AlertDialogHelper.AlertDialogBuilder(
                context);
        builder.setTitle(context.getString(R.string.settings));
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the button with id 2 stores the three checkboxes and resets the board so
                // they take effect. Any button returns viewState to 1.
                if (which == 2) {
                    CheckBox cb = settingsView
                            .findViewById(R.id.cb_pieces_tray);
                    settings.setShowPiecesTray(cb.isChecked());

                    cb = settingsView.findViewById(R.id.cb_piece_shadow);
                    settings.setPieceShadow(cb.isChecked());

                    cb = settingsView.findViewById(R.id.cb_piece_sort);
                    settings.setSortPieces(cb.isChecked());

                    gameBoard.onReset();
                }

                soundManager.playClickSound();
                viewState = 1;
            }
        };

        builder.setPositiveButton(android.R.string.yes);
        builder.setNegativeButton(android.R.string.cancel);
        builder.setOnClickListener(clickListener);
        builder.setView(settingsView);
        builder.create().show();
    }

    /**
     * Regenerates the level data first, so onPuzzleReady resets the board against the fresh level
     * and applies any earned time extension.
     */
    public void restartPuzzle() {
        this.puzzleData.startLevel();
        this.onPuzzleReady();
    }

    /**
     * Replaces any existing board, then picks a board class from the game type, 1 to 8. Any other
     * type returns early with no board and no load started. The picture load is requested last,
     * after the board, menu flags and counters are set up.
     */
    public void setGameData(PuzzleActions actions) {
        this.setState(0);
        this.actions = actions;
        this.puzzleData = actions.state;
        this.pictureLoader = actions.catalog;
        this.puzzleData.album.levelCount = this.pictureLoader.getLevelCount();
        int gameType = this.puzzleData.game;
        if (this.gameBoard != null) {
            this.releasePuzzle();
        }
        if (gameType == 6) {
            this.gameBoard = new DragView(this.context,
                    this.uiHandler);
        } else if (gameType == 1) {
            this.gameBoard = new SlideBoardView(this.context,
                    this.uiHandler);
        } else if (gameType == 3) {
            this.gameBoard = new ScrambleView(this.context,
                    this.uiHandler);
        } else if (gameType == 4) {
            this.gameBoard = new SwapBoardView(this.context,
                    this.uiHandler);
        } else if (gameType == 5) {
            this.gameBoard = new ToggleGameView(this.context,
                    this.uiHandler);
        } else if (gameType == 2) {
            this.gameBoard = new GapBoardView(this.context,
                    this.uiHandler);
        } else if (gameType == 7) {
            this.gameBoard = new ShuffleBoardView(this.context,
                    this.uiHandler);
        } else if (gameType != 8) {
            return;
        } else
            this.gameBoard = new WrapBoardView(this.context,
                    this.uiHandler);
        // Completion and menu requests come back here. Code 3 skips the returns in the switch and
        // falls through to clear the menu's edge highlight. All other codes are ignored.
        this.gameBoard.setMessageListener(new PuzzleView.MessageListener() {
            public void onMessage(int code) {
                switch (code) {
                default:
                    return;
                case PuzzleView.MSG_COMPLETED:
                    PuzzleGameView.this.onPuzzleComplete();
                    return;
                case PuzzleView.MSG_MENU:
                    PuzzleGameView.this.uiHandler.sendEmptyMessage(19);
                    PuzzleGameView.this.soundManager.playClickSound();
                    return;
                case 3:
                }
                PuzzleGameView.this.gameMenuPanel.setShowEdgeHighlight(false);
            }
        });
        this.gameBoard.setGameContext(this.puzzleData);
        this.loadState = 0;

        this.addView(this.gameBoard, 0);
        this.requestFocus();
        this.gameMode = this.puzzleData.gameMode;
        this.levelCount = this.pictureLoader.getLevelCount();
        // timeoutCount counts timeouts on this level; it feeds the time extension in onPuzzleReady.
        this.timeoutCount = 0;
        this.puzzleStartCount = 1;
        this.stopTimer();

        // The skip-level button appears only for album source type 4.
        if (this.puzzleData.album.sourceType == 4) {
            loadPictureView.findViewById(R.id.BtnSkipLevel).setVisibility(
                    View.VISIBLE);
        } else {
            loadPictureView.findViewById(R.id.BtnSkipLevel).setVisibility(
                    View.GONE);
        }

        // The menu shows only the arrange, edge and sort options that the chosen board supports.
        this.gameMenuPanel.setArrangeVisible(this.gameBoard.alternate);
        this.gameMenuPanel.setShowEdgeVisible(this.gameBoard.showEdgeVisible);
        this.gameMenuPanel.setSortVisible(this.gameBoard.sortVisible);
        this.gameMenuPanel.setShowEdgeHighlight(false);
        this.reloadPicture();
    }

    /**
     * Turning on starts the timer only when the picture has loaded. Turning off hides the board
     * menu but leaves the timer running.
     */
    public void setBoardActive(boolean active) {
        if (active) {
            if (this.loadState == 1) {
                startTimer();
                this.gameBoard.setMenuVisible(true);
            }
        } else {
            this.gameBoard.setMenuVisible(false);
        }
    }

    /**
     * Without game data or a file path there is nothing to match, so the result is false.
     */
    public boolean isSameImage(String path) {
        if (this.puzzleData == null || this.puzzleData.filePath == null) {
            return false;
        }
        return this.puzzleData.filePath.equals(path);
    }

    /**
     * In countdown mode each earlier timeout adds 5% of the current levelTime, capped at 25%, and
     * truncated to int. Retry regenerates the level first, so with levelTime 100 one timeout gives
     * 105 and a second gives 110.
     */
    public void onPuzzleReady() {
        float extraTime = 0.25F;
        this.gameBoard.resetBoard();
        if (gameMode == 0 && timeoutCount > 0) {
            extraTime = (float) timeoutCount * 0.05F;
            if (extraTime > 0.25F)
                extraTime = 0.25F;
            puzzleData.levelTime = (int) ((float) puzzleData.levelTime + extraTime
                    * (float) puzzleData.levelTime);
        }
        this.hideContent(false);
        requestFocus();
        // When the board is not on screen the timer stays stopped. A later resumeGame or
        // setBoardActive can start it.
        if (this.gameBoard.isShown()) {
            gameBoard.setProgress(puzzleData.currentLevel, levelCount);
            setBoardActive(true);
        } else {
            stopTimer();
        }
        pictureImage.setVisibility(View.GONE);
        gameBoard.setFireworksRunning(false);
        showMenu(false);
        // Cleared after the time extension is applied, so the new round counts from zero against
        // the extended levelTime.
        elapsedSeconds = 0;
        gameBoard.setGameTime(getGameTime());
        firstStart = false;
        masterNamePanelClosed = false;
        ++puzzleStartCount;
        setState(1);
    }

    /**
     * Custom albums show the drift-bottle panel and fetch a message keyed by the album title. The
     * last level records the score, deletes saved progress and prepares the master-name panel for
     * the next tap. Any other level records the score, advances the level and saves unless the
     * source type is 4.
     */
    public void onPuzzleComplete() {
        boolean isNewTopScore = false;
        firstStart = true;
        this.viewState = 2;
        timeoutCount = 0;
        stopTimer();
        setBoardActive(false);

        if (actions.isCustomMode()) {
            if (driftBottlePanel == null) {
                driftBottlePanel = new DriftBottlePanel(context, uiHandler);
            }
            driftBottlePanel.show();
            showView(driftBottlePanel.getView());
            actions.fetchMessage(actions.state.album.title, uiHandler);
        } else if (actions.isLastLevel()) {
            viewState = 4;
            puzzleData.addScore(elapsedSeconds, gameBoard.getMoves());
            // Only album source type 2 marks a new top score for the master-name panel.
            if (puzzleData.album.sourceType == 2) {
                isNewTopScore = true;
            }
            puzzleData.delete();
            masterNamePanel = new MasterNamePanel(context, uiHandler, actions);
            masterNamePanel.populate(isNewTopScore);
        } else {
            puzzleData.addScore(elapsedSeconds, gameBoard.getMoves());
            puzzleData.nextLevel();
            if (puzzleData.album.sourceType != 4) {
                puzzleData.save(null);
            }
        }
        // Fireworks start in all three paths. The panels themselves appear when the player taps,
        // as handled by onTouchEvent.
        gameBoard.setFireworksRunning(true);
    }

    /**
     * Reached from the countdown tick. The incremented timeoutCount makes the next onPuzzleReady
     * extend levelTime.
     */
    public void onPuzzleFinish() {
        this.viewState = 3;
        setBoardActive(false);
        ++timeoutCount;
        showLevelLose();
        this.soundManager.playLoseSound();
    }

    /**
     * With the menu open the timer stays paused while the board menu is enabled. States 0 and 4
     * only resume the board's own timer and take focus.
     */
    public void resumeGame() {
        switch (viewState) {
        case 1:
            setTimerPaused(false);
            setBoardActive(true);
            break;
        case 2:
        case 3:
            setBoardActive(false);
            break;
        case 5:
            setTimerPaused(true);
            setBoardActive(true);
            break;
        }
        if (gameBoard != null) {
            gameBoard.resumeTimer();
        }
        this.requestFocus();
    }

    /**
     * Stops both clocks first. Board progress and a thumbnail are written only outside custom
     * mode, for sources other than type 4, once a round has started and not just been solved. A
     * nonzero result code is shown in a toast, and the screenshot is still tried after a failed
     * progress save.
     */
    public void saveGame() {
        setBoardActive(false);
        setTimerPaused(true);
        if (gameBoard != null) {
            gameBoard.stopTimer();
        }

        int result = 0;
        boolean fromSD = puzzleData.album.sourceType == 4;
        if (!actions.isCustomMode() && !fromSD && !firstStart && gameBoard != null) {
            result = puzzleData.save(gameBoard.toJson());
            if (result != 0) {
                String msg = this.context.getResources().getString(
                        R.string.msg_save_puzzle_file_failed);
                msg = String.format(msg, Integer.valueOf(result));
                Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
            }

            result = gameBoard.saveScreenshot(puzzleData
                    .getThumbnailPattern());
            if (result != 0) {
                String msg = this.context.getResources().getString(
                        R.string.msg_save_puzzle_img_failed);
                msg = String.format(msg, Integer.valueOf(result));
                Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops any pending load and drops the board with its bitmaps. A new board only comes from
     * another setGameData call.
     */
    public void onPause() {
        if (pictureLoader != null) {
            pictureLoader.stopLoading();
        }
        if (gameBoard != null) {
            this.releasePuzzle();
        }
    }

    /**
     * Callers check that gameBoard is not null before calling this. Afterwards the bitmaps are
     * released and the reference is cleared.
     */
    public void releasePuzzle() {
        this.pictureImage.setImageBitmap(null);
        this.pictureImage.setVisibility(View.GONE);
        this.hideContent(true);
        this.removeView(this.gameBoard);
        this.gameBoard.releaseBitmaps();
        this.gameBoard = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Back closes an open menu; otherwise it asks whether to return to the main menu. Menu
        // toggles the menu only while playing or already in the menu, and both keys are always
        // consumed.
        case KeyEvent.KEYCODE_BACK:
            if (viewState == 5) {
                showMenu(false);
            } else {
                showMainMenuDialog();
            }
            return true;
        case KeyEvent.KEYCODE_MENU:
            if (viewState == 1) {
                showMenu(true);
            } else if (viewState == 5) {
                showMenu(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so every touch is consumed here. Touches while playing go to the board.
     * Releases on a finished board toggle the panels. Any touch closes an open menu. Touches
     * during loading (0) and after a timeout (3) are ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (this.viewState) {
        case 1:
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();
            if (this.gameBoard != null) {
                this.gameBoard.handleTouch(action, x, y);
            }
            break;

        case 2:
            if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleLevelDone(false);
            }
            break;
        case 4:
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (masterNamePanelClosed) {
                    toggleLevelDone(true);
                } else {
                    showView(masterNamePanel.getView());
                }
            }
            break;
        case 5:
            this.showMenu(false);
            break;
        }
        return true;
    }
}
