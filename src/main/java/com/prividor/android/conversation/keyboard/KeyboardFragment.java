/*
 * Runs the reply bar of a conversation screen as a small state machine over inputMode, which holds
 * either no mode, text typing, or one of five picker modes (camera, gallery, files, voice,
 * location). Option buttons, forwarded taps, fast vertical swipes and event-bus events all move
 * between modes through the switchTo* methods and exitInputMode. Each switch retints the icons,
 * shows or hides the soft keyboard, the spacer below it and the text container, and reports the
 * change to the InputListener. Sends leave as SendTextEvent posts carrying conversationId and
 * replyToId. setInputListener must run before any of this, and the event handlers only receive
 * between onResume and onPause.
 */
package com.prividor.android.conversation.keyboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import com.prividor.android.R;
import com.prividor.android.conversation.adapters.viewholders.MessageMediaBinder;

import app.core.AccountManager;
import app.core.AppLogger;
import app.call.video.ControlsAnimator;
import app.model.SendTextEvent;
import app.model.LocationModeEvent;
import app.model.VoiceModeEvent;
import app.model.CameraModeEvent;
import app.model.FilesModeEvent;
import app.model.GalleryModeEvent;
import app.model.OrientationChangedEvent;
import app.model.EditTextBackKeyEvent;
import app.model.SwitchToTextInputEvent;
import app.model.KeyboardVisibilityEvent;
import app.media.uri.KeyboardContentEvent;
import app.model2.Contact;
import app.model2.MessageInfo;
import app.util.Animations;
import app.util.AvatarBinder;
import app.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.UUID;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.VelocityTrackerCompat;

/**
 * Hosts the reply bar and the keyboard option buttons, and switches between standard text input and the
 * alternative input modes.
 */
public class KeyboardFragment extends Fragment {

    /**
     * Used as the log tag for the warnings and exceptions that SwipeTouchListener records.
     */
    public static final String TAG = KeyboardFragment.class.getSimpleName();

    /**
     * Values stored in inputMode. toggleSpecialMode compares these numbers with the int loaded
     * from KeyboardStatePrefs, so that stored value must use the same numbering, for example 2 for
     * camera.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_TEXT = 1;
    private static final int MODE_CAMERA = 2;
    private static final int MODE_GALLERY_PHOTO_PICKER = 3;
    private static final int MODE_FILE_PICKER = 4;
    private static final int MODE_VOICE = 5;
    private static final int MODE_SHOW_LOCATION = 6;

    /**
     * The only message code that SendDelayHandler reacts to.
     */
    private final static int MSG_END_SEND_DELAY = 1;

    /**
     * Milliseconds during which a second thumbs-up send is ignored. With taps 500 ms apart, the
     * second tap sends nothing, while taps 1200 ms apart both send.
     */
    private final static long SEND_DELAY_INTERVAL = 1000;

    /**
     * Receives the raw touches for the bar through SwipeTouchListener. Taps on it are routed to
     * the real buttons by coordinates in dispatchReplyTouch.
     */
    @BindView(R.id.view_touch_delegate)
    View _replyBarAndIconsTouchDelegate;

    @BindView(R.id.reply_bar)
    View _replyBarAndIcons;

    @BindView(R.id.vertical_bar)
    View _verticalBar;

    @BindView(R.id.replyBarDropShadow)
    View _replyBarDropshadow;

    /**
     * Scaled between 0 and 1 by ThumbSpringListener, in the opposite direction to the thumb
     * button.
     */
    @BindView(R.id.replyBarSendButton)
    AppCompatImageButton _sendButton;

    @BindView(R.id.replyBarThumbButton)
    AppCompatImageButton _thumbButton;

    @BindView(R.id.replyBarEditText)
    ConversationEditText _messageEditText;

    @BindView(R.id.keyboard_layout_root)
    LinearLayout _linearLayoutRootView;

    @BindView(R.id.messageInputBarContainer)
    RelativeLayout _relativeLayoutMessageInputContainer;

    @BindView(R.id.keyboard_options_bar)
    LinearLayout _linearLayoutKeyboardOptions;

    /**
     * Reserves the height of the soft keyboard or picker panel under the bar. Its height is set in
     * updateSpaceHeight and its visibility in the show and hide helpers.
     */
    @BindView(R.id.space_below_keyboard)
    Space _spaceBelowKeyboard;

    @BindView(R.id.new_message_toast)
    NewMessageToastView _newMessageToast;

    @BindView(R.id.new_message_toast_container)
    FrameLayout _newMessageToastContainer;

    /**
     * Its hit rectangle, rather than the send button's own, decides whether a forwarded tap counts
     * as a send.
     */
    @BindView(R.id.frameLayout_send_button)
    FrameLayout _frameLayoutSendButton;

    @BindView(R.id.imageButton_keyboard_typing)
    AppCompatImageButton _imageButtonKeyboardTyping;

    @BindView(R.id.imageButton_keyboard_camera)
    AppCompatImageButton _imageButtonKeyboardCamera;

    @BindView(R.id.imageButton_keyboard_gallery)
    AppCompatImageButton _imageButtonKeyboardGallery;

    @BindView(R.id.imageButton_keyboard_files)
    AppCompatImageButton _imageButtonKeyboardFiles;

    @BindView(R.id.imageButton_keyboard_microphone)
    AppCompatImageButton _imageButtonKeyboardMicrophone;

    @BindView(R.id.imageButton_keyboard_location)
    AppCompatImageButton _imageButtonKeyboardLocation;

    @BindView(R.id.new_message_toast_label)
    TextView _newMessageToastLabel;

    @BindView(R.id.typing_indicator_text_view)
    TextView _typingIndicatorText;

    @BindView(R.id.typing_indicator_layout)
    LinearLayout _typingIndicatorLayout;

    @BindView(R.id.parent_msg_attachment)
    CardView _attachmentLayout;

    @BindView(R.id.parent_msg_attachment_image)
    ImageView _attachmentImage;

    @BindView(R.id.parent_msg_attachment_icon)
    ImageView _attachmentIcon;

    @BindView(R.id.lv_bot_reply)
    RecyclerView _botReplyListView;

    @BindView(R.id.parent_message_body)
    TextView _parentMessageBody;

    @BindView(R.id.parent_message_view)
    LinearLayout _parentMessageView;

    @BindView(R.id.parent_message_sender_name)
    TextView _parentMessageSenderName;

    /**
     * Handler on the main looper, so sendDelayActive is set and cleared on the same thread as the
     * clicks that read it.
     */
    private SendDelayHandler sendDelayHandler;
    /**
     * True from startSendDelay until SendDelayHandler receives MSG_END_SEND_DELAY. While it is
     * true, an empty-text send does nothing.
     */
    private boolean sendDelayActive;
    /**
     * Wall-clock time of the last typing notification. A value of 0 means none has been sent yet,
     * so the next non-empty edit sends one.
     */
    private long lastTypingSentTime;
    /**
     * Static, so every instance shares the same dot character.
     */
    private static Character typingDot = '.';
    /**
     * Cycles 1, 2, 3 through nextTypingDots to set the length of the next dot string.
     */
    private int typingDotCount = 1;

    /**
     * Its target is 0 when the thumb button should show and 1 when the send button should show.
     * The current value drives the button scales.
     */
    private Spring thumbSpring;
    private ThumbSpringListener springListener;

    /**
     * ID sent along with typing notifications.
     */
    public long userId;

    private Unbinder unbinder;
    private InputListener inputListener;
    /**
     * Slide distance for the show and hide animations. It is refreshed from the root's measured
     * height in updateSpaceHeight and stays 0 until that first runs.
     */
    private int rootHeight;
    private com.prividor.android.conversation.keyboard.BotReplyAdapter botReplyAdapter;
    private LinearLayoutManager botReplyLayoutManager;
    /**
     * Only read in updateNewMessageToast from onCreateView, so it takes effect only if set before
     * the view is created.
     */
    private boolean toastPending;

    /**
     * Attached to every SendTextEvent. It is 0 until setConversationId is called.
     */
    private long conversationId;

    /**
     * Non-{@link #isLandscape()} aware height of the keyboard.
     */
    private int keyboardHeight;

    /**
     * ID of the remote message to reply to or 0 if not replying to a previous message.
     */
    public long replyToId = 0;

    /**
     * Where the user is currently interacting with the keyboard one of the {@code MODE_*} values. If the user is not
     * active in the current keyboard then it will be {@link #MODE_NONE}. If the user is currently interacting with the
     * standard text input keyboard, it will be {@link #MODE_TEXT}.
     */
    private int inputMode = MODE_NONE;

    /**
     * Last visibility requested through animateRootVisibility. The animation listeners read it
     * when they run, so a later request changes what they apply.
     */
    private boolean rootVisible = true;


    /**
     * Cached in onCreateView. The click handlers post their mode events through its event bus.
     */
    private AccountManager appInstance;


    /**
     * Binding and initSpring must come before initViews, because updateSendState reads bound views
     * and sets the spring's target.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyboard, container, false);
        unbinder = ButterKnife.bind(this, view);

        initSpring();
        sendDelayHandler = new SendDelayHandler(Looper.getMainLooper());
        appInstance = AccountManager.getInstance();
        _replyBarAndIconsTouchDelegate.setOnTouchListener(new SwipeTouchListener());
        initViews();

        // Applies toastPending only at this point, so a later setNewMessageToastPending has no
        // effect until the view is recreated.
        updateNewMessageToast();

        return view;
    }



    /**
     * Hides the inlined parent message and resets replyToId to 0.
     */
    @OnClick(R.id.parent_msg_reply_close)
    public void onClickReplyClose() {
        clearReply();
    }
    /**
     * Main button that turns on keyboard and allows typing a message.
     */
    @OnClick(R.id.imageButton_keyboard_typing)
    public void onClickImageButtonTyping() {
        // Passing true always asks for the soft keyboard, even if the listener already reports it
        // showing.
        switchToTextInput(true);
    }

    /**
     * Activates the camera mode and announces it with the current keyboard height.
     */
    @OnClick(R.id.imageButton_keyboard_camera)
    public void onClickImageButtonCamera() {
        switchToCamera();
        // Posted after the switch with the last stored portrait keyboard height. That is the
        // initial dimension once updateSpaceHeight has run, and 0 before then.
        appInstance.getEventBus().post(new CameraModeEvent(keyboardHeight));
    }

    /**
     * Activates the gallery photo picker within this fragment.
     */
    @OnClick(R.id.imageButton_keyboard_gallery)
    public void onClickImageButtonGallery() {
        switchToGallery();
        appInstance.getEventBus().post(new GalleryModeEvent(keyboardHeight));
    }

    /**
     * Activates the file picker within this fragment.
     */
    @OnClick(R.id.imageButton_keyboard_files)
    public void onClickImageButtonFiles() {
        switchToFiles();
        appInstance.getEventBus().post(new FilesModeEvent(keyboardHeight));
    }

    @OnClick(R.id.imageButton_keyboard_microphone)
    public void onClickImageButtonMicrophone() {
        switchToMicrophone();
        // Same pattern as the other mode buttons: switch locally first, then announce the mode
        // with keyboardHeight.
        appInstance.getEventBus().post(new VoiceModeEvent(keyboardHeight));
    }

    @OnClick(R.id.imageButton_keyboard_location)
    public void onClickImageButtonLocation() {
        switchToLocation();
        // The second argument is the literal 6, the same value as MODE_SHOW_LOCATION.
        appInstance.getEventBus().post(new LocationModeEvent(keyboardHeight, 6));
    }

    /**
     * Sends the typed message, or a thumbs-up when nothing is typed, as a reply if a reply message is set.
     * There are three possible touch counterparts to this button.
     */
    @OnClick({R.id.replyBarSendButton,R.id.replyBarThumbButton,R.id.replyBarDropDownButton})
    public void onClickSendButton() {
        // Typed text is sent on every tap, each time with a fresh random UUID as its ID. The
        // thumbs-up path is throttled by sendDelayActive. The reply ID is only attached when
        // hasReply, otherwise 0.
        if (hasMessageText()) {
            appInstance.getEventBus().post(new SendTextEvent(getMessageText(), conversationId, UUID.randomUUID().toString(),
                    hasReply() ? replyToId : 0));
        } else if (!sendDelayActive) {
            startSendDelay();
            appInstance.getEventBus().post(new SendTextEvent("👍", conversationId, UUID.randomUUID().toString(),
                    hasReply() ? replyToId : 0));
        }
        // Runs even when a throttled tap sent nothing. Clearing the text fires TypingWatcher,
        // which sets the spring back to the thumb button.
        clearReply();
        hideBotReplies();
        _messageEditText.setText("");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbind the bound view fields are null, which is why clearReply, getMessageText and
        // dismissNewMessageToast check for null.
        unbinder.unbind();
    }

    /**
     * A shown keyboard reports its height through onKeyboardHeightChanged, which may also switch
     * to text mode. A hidden keyboard only ends text mode, because picker modes hide the keyboard
     * on purpose and must survive that.
     */
    public void onEventMainThread(KeyboardVisibilityEvent visibilityState) {
        if (visibilityState.isShowing()) {
            onKeyboardHeightChanged(visibilityState.getHeight());
        } else {
            exitInputModeIfTyping();
        }
    }

    /**
     * Portrait while typing leaves text mode. Otherwise 0 is passed, so the stored keyboardHeight
     * (or the landscape dimension) is reapplied; in landscape text mode updateSpaceHeight changes
     * nothing.
     */
    public void onEventMainThread(OrientationChangedEvent event) {
        if (!isLandscape() && inputMode == MODE_TEXT) {
            exitInputMode();
        } else {
            updateSpaceHeight(0);
        }
    }

    /**
     * Only acts in landscape. It clears the mode and focus itself and then restores with the old
     * mode, but unlike exitInputMode it does not call hideKeyboard.
     */
    public void onEventMainThread(EditTextBackKeyEvent event) {
        if (KeyboardFragment.this.isLandscape()) {
            int mode = KeyboardFragment.this.inputMode;
            KeyboardFragment.this.inputMode = KeyboardFragment.MODE_NONE;
            updateModeIcons();
            KeyboardFragment.this._messageEditText.clearFocus();
            restoreInputMode(mode);
        }
    }

    public void onEventMainThread(SwitchToTextInputEvent event) {
        // Passing false shows the keyboard only if the listener reports it hidden, since the event
        // sender may already have opened it.
        switchToTextInput(false);
    }

    @Override
    public void onPause() {
        // Unregisters the events and stops button scaling before exitInputMode resets the mode, so
        // each resume starts in MODE_NONE.
        AccountManager.getInstance().getEventBus().unregister(this);
        thumbSpring.removeListener(springListener);
        exitInputMode();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountManager.getInstance().getEventBus().register(this);
        // The spring listener is added here and removed in onPause, so the buttons only scale between
        // the two.
        thumbSpring.addListener(springListener);
        // Makes the reply bar visible again on every resume.
        _replyBarAndIcons.setVisibility(View.VISIBLE);
    }

    /*-------------------------------------------------------------------------------*/

    public void attachSwipeToDismiss(View v) {
        // The listener exits the current input mode once a drag moves more than 30 px vertically
        // from its down point. It returns false on every event, so the touched view's own handling
        // still runs.
        v.setOnTouchListener(new View.OnTouchListener() {
            // Y of the latest ACTION_DOWN. It is kept per listener, so each attached view tracks
            // its own gesture.
            float mInitialDeltaY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        mInitialDeltaY = event.getY() ;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // moved more than 30px vertically since touch down, then exit
                        if(Math.abs(event.getY() - mInitialDeltaY ) > 30) {
                            exitInputMode();
                        }
                        break;
                }
                // do not consume this touch event. allow it to pass down to its views
                return false;
            }
        });
    }

    /**
     * Hides the space used by the previous input mode and shows the message input bar.
     */
    private void restoreInputMode(int newMode) {
        // The argument is the mode that was just left. hideSpaceBelowKeyboard uses it to decide
        // whether to hide the spacer after a delay.
        hideSpaceBelowKeyboard(newMode);

        _relativeLayoutMessageInputContainer.setVisibility(View.VISIBLE);
        // Tells the host that no keyboard or picker panel occupies the bottom any more.
        inputListener.setKeyboardActive(false);
    }

    /**
     * Returns early when already in gallery mode, so repeated taps do not re-hide the keyboard or
     * re-notify the listener. Otherwise the order matters: set the mode, retint, hide the soft
     * keyboard, keep the spacer showing in its place, hide the text row, then report it active.
     */
    private void switchToGallery() {
        if (inputMode == MODE_GALLERY_PHOTO_PICKER) {
            return;
        }
        inputMode = MODE_GALLERY_PHOTO_PICKER;
        updateModeIcons();
        KeyboardUtils.hideKeyboard(_messageEditText);
        showSpaceBelowKeyboard();
        _relativeLayoutMessageInputContainer.setVisibility(View.GONE);
        inputListener.setKeyboardActive(true);
    }

    /**
     * Same sequence as switchToGallery, for the location mode.
     */
    private void switchToLocation() {
        if (inputMode == MODE_SHOW_LOCATION) {
            return;
        }
        inputMode = MODE_SHOW_LOCATION;
        updateModeIcons();
        KeyboardUtils.hideKeyboard(_messageEditText);
        showSpaceBelowKeyboard();
        _relativeLayoutMessageInputContainer.setVisibility(View.GONE);
        inputListener.setKeyboardActive(true);
    }

    private void switchToCamera() {
        // already in camera mode
        if (inputMode == MODE_CAMERA) {
            return;
        }
        // Same sequence as switchToGallery. The spacer stays visible so the camera panel gets the
        // keyboard's height.
        inputMode = MODE_CAMERA;
        updateModeIcons();
        KeyboardUtils.hideKeyboard(_messageEditText);
        showSpaceBelowKeyboard();
        _relativeLayoutMessageInputContainer.setVisibility(View.GONE);
        inputListener.setKeyboardActive(true);
    }

    private void switchToFiles() {
        if (inputMode == MODE_FILE_PICKER) {
            return;
        }
        // Same sequence as switchToGallery. onKeyboardHeightChanged leaves this mode in place when
        // the keyboard reports a height.
        inputMode = MODE_FILE_PICKER;
        updateModeIcons();
        KeyboardUtils.hideKeyboard(_messageEditText);
        showSpaceBelowKeyboard();
        _relativeLayoutMessageInputContainer.setVisibility(View.GONE);
        inputListener.setKeyboardActive(true);
     }

    private void switchToMicrophone  () {
        if (inputMode == MODE_VOICE) {
            return;
        }
        // Same sequence as switchToGallery, for voice input.
        inputMode = MODE_VOICE;
        updateModeIcons();
        KeyboardUtils.hideKeyboard(_messageEditText);
        showSpaceBelowKeyboard();
        _relativeLayoutMessageInputContainer.setVisibility(View.GONE);
        inputListener.setKeyboardActive(true);
    }

    private void initListeners() {
        // Each listener calls into inputListener without a null check, so the listener must be set
        // before any text, focus or editor action arrives.
        _messageEditText.addTextChangedListener(new TypingWatcher());
        _messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                inputListener.onFocusChanged(hasFocus);
            }
        });
        _messageEditText.setOnEditorActionListener(new EditorActionListener());

        // Content the soft keyboard commits, such as images, is passed on as a
        // KeyboardContentEvent with its content URI, without any handling here.
        _messageEditText.setMediaInputCallbackListener(new ConversationEditText.ContentCommitListener() {
            @Override
            public void onCommitContent(androidx.core.view.inputmethod.InputContentInfoCompat ic, int flags, Bundle opts) {
                KeyboardContentEvent file = new KeyboardContentEvent(ic.getContentUri());
                // Content committed from the soft keyboard is passed on through the event bus
                appInstance.getEventBus().post(file);
            }
        });
    }

    private void updateNewMessageToast() {
        // The toast container is only ever made visible here, never hidden.
        if (toastPending) {
            _newMessageToastContainer.setVisibility(View.VISIBLE);
        }
        _newMessageToast.setToastMessageLabel(_newMessageToastLabel);
    }

    private void initSpring() {
        // Origami tension 200 and friction 9 set how quickly and how springily the buttons swap.
        // The listener is attached separately in onResume.
        thumbSpring =  SpringSystem.create().createSpring();
        thumbSpring.setSpringConfig(
                SpringConfig.fromOrigamiTensionAndFriction(200, 9));

        springListener = new ThumbSpringListener();
    }

    private void exitInputMode() {
        // The old mode is kept so restoreInputMode can pick the delayed spacer hide. The MODE_NONE
        // early return makes repeated calls from onPause, back press and swipes harmless.
        int oldInputMode = inputMode;
        if (oldInputMode == MODE_NONE) {
            return;
        }
        inputMode = MODE_NONE;
        updateModeIcons();
        KeyboardUtils.hideKeyboard(_messageEditText);
        _messageEditText.clearFocus();
        restoreInputMode(oldInputMode);
    }

    private void exitInputModeIfTyping() {
        // Only text mode is left when the soft keyboard hides.
        if (inputMode == MODE_TEXT) {
            exitInputMode();
        }
    }

    private void initViews() {
        // With empty text at creation this sets the spring target to 0, so the thumb button starts
        // out showing.
        updateSendState();
        initListeners();
    }

    /**
     * Yields ".", "..", "..." in turn across calls, advancing the shared typingDotCount. For
     * example, a count of 3 returns three dots and resets it to 1.
     */
    private String nextTypingDots() {
        StringBuilder dots = new StringBuilder();
        dots.append(typingDot);
        if(typingDotCount == 1) {
            typingDotCount++;
        } else if( typingDotCount == 2) {
            dots.append(typingDot);
            typingDotCount++;
        } else {
            dots.append(typingDot);
            dots.append(typingDot);
            typingDotCount = 1;
        }

        return dots.toString();
    }
    /**
     * Animator used to slide the root layout out of view.
     */
    private ObjectAnimator createHideRootAnimation() {
        // Slides the root down by rootHeight over 250 ms. At the end it applies rootVisible, so a
        // show requested meanwhile leaves the root VISIBLE rather than GONE.
        return Animations.slideTo(_linearLayoutRootView,
                rootHeight,
                250,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        _linearLayoutRootView.setVisibility(rootVisible ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Resets any leftover offset so the slide always starts from the resting
                        // position.
                        _linearLayoutRootView.setTranslationY(0.0f);
                    }
                });
    }

    /**
     * Animator used to slide the root layout back into view.
     */
    private ObjectAnimator createShowRootAnimation() {
        // Slides from rootHeight below its place up to 0 over 250 ms.
        return Animations.slideTo(_linearLayoutRootView,
                0,
                250,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Places the root off-screen and applies rootVisible before the slide
                        // begins, so it does not flash at its final position.
                        _linearLayoutRootView.setTranslationY(rootHeight);
                        _linearLayoutRootView.setVisibility(rootVisible ? View.VISIBLE : View.GONE);
                    }
                });
    }

    private void startSendDelay() {
        sendDelayActive = true;
        // A new Message is built on each call. Repeated calls only happen after the flag has
        // cleared, because the caller checks sendDelayActive.
        Message msg = new Message();
        msg.what = MSG_END_SEND_DELAY;
        sendDelayHandler.sendMessageDelayed(msg, SEND_DELAY_INTERVAL);
    }

    /**
     * Animate the send button.
     */
    private void updateSendState() {
        // The shadow shows from four lines of text up. For example, 3 lines hides it and 4 lines
        // shows it.
        _replyBarDropshadow.setVisibility(_messageEditText.getLineCount() > 3 ? View.VISIBLE : View.GONE);
        boolean hasMessage = hasMessageText();
        animateSendButtons(hasMessage);
    }

    private void animateSendButtons(boolean hasMessage) {
        // Both buttons are re-enabled before this method returns, so they end enabled whatever
        // happens in between.
        _sendButton.setEnabled(false);
        _thumbButton.setEnabled(false);

        // Only the target is changed here. The actual scaling happens frame by frame in
        // ThumbSpringListener.
        if (!AccountManager.isAppBackground()) {
            // setEndValue only sets the target; the scaling happens in ThumbSpringListener, which
            // is attached only between onResume and onPause. While AccountManager.isAppBackground() is true
            // the target is left unchanged.
            thumbSpring.setEndValue(hasMessage ? 1 : 0);
        }

        _sendButton.setEnabled(true);
        _thumbButton.setEnabled(true);
    }

    /**
     * Activates standard text input keyboard.
     */
    private void switchToTextInput(boolean activate) {

        // Returning early here also skips the keyboard and soft-input-mode updates when text mode
        // is already on.
        if (inputMode == MODE_TEXT) {
            return;
        }
        inputMode = MODE_TEXT;
        updateModeIcons();
        showSpaceBelowKeyboard();
        _relativeLayoutMessageInputContainer.setVisibility(View.VISIBLE);
        inputListener.setKeyboardActive(true);
        // With activate false, the keyboard is only requested when the listener says it is not
        // already showing.
        if (activate || !inputListener.isKeyboardShowing()) {
            KeyboardUtils.showKeyboard(_messageEditText);
        }
        // Large and xlarge screens in landscape pan the window over the keyboard; every other case
        // resizes it. getActivity must be non-null at this point.
        if (isTabletScreen(getContext())  && isLandscape())
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private boolean isLandscape() {
        // Returns false whenever isAdded() is false, before any resources are read.
        return isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void hideSpaceBelowKeyboard(int newMode) {
        // Alpha drops right away so the spacer stops showing at once, even when the GONE below is
        // delayed.
        _spaceBelowKeyboard.setAlpha(0.0f);

        // When returning to text input in portrait, hide the space after a short delay
        if (newMode == MODE_TEXT && !isLandscape()) {
            _messageEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed run can fire after onDestroyView has unbound the field, hence
                    // the null check.
                    if (_spaceBelowKeyboard != null) {
                        _spaceBelowKeyboard.setVisibility(View.GONE);
                    }
                }
            }, 200);
        } else {
            _spaceBelowKeyboard.setVisibility(View.GONE);
        }
    }

    private void updateSpaceHeight(int newHeight) {
        // In landscape text mode the spacer keeps whatever height it had.
        if (isLandscape() && inputMode == MODE_TEXT) {
            return;
        }
        ViewGroup.LayoutParams params = _spaceBelowKeyboard.getLayoutParams();

        // Landscape uses a fixed dimension and leaves keyboardHeight untouched, so the portrait
        // height survives rotation.
        if (isLandscape()) {
            params.height = getResources()
                    .getDimensionPixelSize(R.dimen.fragment_below_keyboard_landscape_size);
        } else {
            // For example, a keyboard report of 800 stores 800, and a later call with 0 reapplies
            // 800. With nothing ever stored, 0 falls back to the initial dimension.
            if (newHeight > 0) {
                // update in portrait mode only
                keyboardHeight = newHeight;
            } else if (keyboardHeight == 0) {
                keyboardHeight = getResources().getDimensionPixelSize(R.dimen.fragment_below_keyboard_initial_size);
            }

            params.height = keyboardHeight;
        }
        _spaceBelowKeyboard.setLayoutParams(params);
        // getMeasuredHeight returns the result of the last measure pass, which has not yet applied
        // the params just set.
        rootHeight = _linearLayoutRootView.getMeasuredHeight();
    }

    private void showSpaceBelowKeyboard() {
        _spaceBelowKeyboard.setVisibility(View.VISIBLE);
        _spaceBelowKeyboard.setAlpha(1.0f);
    }

    private void onKeyboardHeightChanged(int newHeight) {
        // File picker mode is not pulled into text mode by a keyboard report. In landscape,
        // switching first puts the mode in MODE_TEXT, which makes updateSpaceHeight below change
        // nothing.
        if (inputMode != MODE_FILE_PICKER) {
            switchToTextInput(false);
        }
        updateSpaceHeight(newHeight);
    }

    public void setMessageText(String message) {
        // This fires TypingWatcher, so it can update the buttons and send a typing notification if
        // the field has focus.
        _messageEditText.setText(message);
        // Places the cursor after the inserted text.
        _messageEditText.setSelection(_messageEditText.getText().length());
    }

    public boolean hasMessageText() {
        // An unbound view yields "", so this returns false after onDestroyView.
        String messageText = getMessageText();
        return !messageText.isEmpty();
    }

    public ConversationEditText getMessageEditText() {
        return _messageEditText;
    }

    public void clearReply() {
        // The visibility is only changed while the view is bound, but replyToId is reset in every
        // case.
        if (_parentMessageView != null && _parentMessageView.getVisibility() == View.VISIBLE) {
            // Clear message view
            _parentMessageView.setVisibility(View.GONE);
        }
        // Clear reply id
        replyToId = 0;
    }

    public boolean handleBackPress() {
        // Returning true tells the caller the back press was used to leave an input mode.
        if (inputMode != MODE_NONE) {
            exitInputMode();
            return true;
        }
        return false;
    }

    public long getReplyToId() {
        return replyToId;
    }

    /**
     * Inlines a reply message view. Restores any previous state of a reply message.
     *
     * @param message The message
     */
    public void showReplyTo(MessageInfo message) {
        // Currently replying to the same message
        if (replyToId == message.getRemoteId()) {
            return;
        }
        // No reply set, prepare the reply bar
        if (replyToId <= 0) {
            // Focus and keyboard are only requested for the first reply. Switching from one reply
            // to another just rebinds the view.
            _messageEditText.requestFocusFromTouch();
            KeyboardUtils.showKeyboard(_messageEditText);
        }

        // Fills in the parent body and any attachment views for the message being replied to.
        MessageMediaBinder.getInstance().bindMessage(message, _parentMessageBody, _attachmentLayout, _attachmentImage, _attachmentIcon);

        bindParentSender(message);

        // Reply message view animation
        // No previous message, show animation
        if (replyToId <= 0) {
            // The expand animation only runs when no reply was showing before.
            _parentMessageView.setVisibility(View.VISIBLE);
            ControlsAnimator.expand(_parentMessageView);
        }

        // Set last, so the checks above compare against the previous reply ID.
        replyToId = message.getRemoteId();
    }

    protected boolean isOwnMessage(MessageInfo message) {
        // A message is counted as one's own when its contact ID equals the account's own contact
        // ID. requireAccountData is used, not a null-checked getter.
        return message.getContactId() == AccountManager.getInstance().requireAccountData().getOwnContactId();
    }

    private void bindParentSender(MessageInfo message) {
        Contact contact = AccountManager.getInstance().requireAccountData().getContactById(message.getContactId());
        // When the contact is unknown, the name and colours from any earlier binding stay as they
        // were.
        if (contact != null) {
            _parentMessageSenderName.setText(contact.getDisplayName());
            if (!isOwnMessage(message)) {
                // The accent colour comes from the contact's avatar hash and is applied only for
                // other people's messages.
                int color = AvatarBinder.avatarColor(getContext(), contact.getAvatarHash());
                _verticalBar.setBackgroundColor(color);
                _parentMessageSenderName.setTextColor(color);
            }
        }
    }

    public void showParentMessage(MessageInfo message, Contact senderContact) {
        // Passes straight through to the toast view.
        _newMessageToast.showNewMessage(message, senderContact);
    }

    public void setBotReplies(ArrayList<String> commands) {
        // A fresh horizontal layout manager and adapter are built on every call. The adapter also
        // receives this fragment.
        _botReplyListView.setVisibility(View.VISIBLE);
        botReplyLayoutManager = new LinearLayoutManager(getContext());
        botReplyLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        _botReplyListView.setLayoutManager(botReplyLayoutManager);
        botReplyAdapter = new com.prividor.android.conversation.keyboard.BotReplyAdapter(commands, this);
        _botReplyListView.setAdapter(botReplyAdapter);
    }

    public void hideBotReplies() {
        _botReplyListView.setVisibility(View.GONE);
    }

    public void dismissNewMessageToast() {
        // Checked against null because the toast field is cleared once the view is unbound.
        if (_newMessageToast != null && _newMessageToast.isShowing())
            _newMessageToast.hide();
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public String getMessageText() {
        if (_messageEditText != null) {
            return _messageEditText.getText().toString();
        }
        return "";
    }

    public int getInputMode() {
        return inputMode;
    }

    public void toggleSpecialMode() {
        // toggleSpecialMode only acts on a stored camera or gallery state, and clears the stored
        // state only after acting. Any other stored value stays in preferences.
        int mode = KeyboardStatePrefs.loadState(getContext());
        switch (mode) {
            case MODE_CAMERA:
                switchToCamera();
                appInstance.getEventBus().post(new CameraModeEvent(keyboardHeight));
                KeyboardStatePrefs.clearState(getContext());
                break;
            case MODE_GALLERY_PHOTO_PICKER:
                switchToGallery();
                appInstance.getEventBus().post(new GalleryModeEvent(keyboardHeight));
                KeyboardStatePrefs.clearState(getContext());
                break;
                default:
        }

    }

    /**
     * Host callbacks: setKeyboardActive(true) means a keyboard or picker occupies the bottom, and
     * isKeyboardShowing decides whether switchToTextInput asks for the keyboard.
     */
    public static interface InputListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
        public void setKeyboardActive(boolean activate);
        public void onFocusChanged(boolean hasFocus);
        public boolean isKeyboardShowing();
    }

    public void setInputListener(InputListener listener) {
        // Must be called before the view receives text, focus or mode changes, since those paths
        // call the listener without checking for null.
        this.inputListener = listener;
    }

    public void focusMessageEdit() {
        _messageEditText.requestFocus();
    }

    /** Controls visibility of the entire fragment within root layout. */
    public ObjectAnimator animateRootVisibility(boolean visible) {
        // Returns null when nothing changes. Otherwise the returned animator is not started here,
        // so the caller must start it.
        if (rootVisible == visible) {
            return null;
        }

        // Updated even when the view is unbound and null is returned. For example, hiding while
        // unbound and later showing again still yields an animator.
        rootVisible = visible;

        if(_linearLayoutRootView != null) {
            // Clears any legacy view animation before the new animator is returned.
            _linearLayoutRootView.clearAnimation();
            return visible ? createShowRootAnimation() : createHideRootAnimation();
        }

        return null;
    }

    public void clearTypingIndicator() {
        _typingIndicatorText.setText("");
        _typingIndicatorLayout.setVisibility(View.GONE);
    }

    public void showTypingIndicator(String label) {
        // Appends the next dot string, so repeated calls with the same label animate as ".", "..",
        // "...".
        _typingIndicatorText.setText(label + nextTypingDots());

        if(_typingIndicatorLayout != null && _typingIndicatorLayout.getVisibility() != View.VISIBLE) {
            // The border background is set again each time the layout goes from hidden to visible.
            _typingIndicatorLayout.setBackground(getResources().getDrawable(R.drawable.typing_border));
            _typingIndicatorLayout.setVisibility(View.VISIBLE);
        }
    }

    public TextView getTypingIndicatorText() {
        return _typingIndicatorText;
    }

    public void showDropshadow() {
        _replyBarDropshadow.setVisibility(View.VISIBLE);
    }

    public void hideDropshadow() {
        _replyBarDropshadow.setVisibility(View.GONE);
    }

    public boolean isDropshadowVisible() {
        return _replyBarDropshadow.getVisibility() == View.VISIBLE;
    }

    public boolean hasReply() {
        // Only positive IDs count as a reply, and 0 means none.
        return replyToId > 0;
    }

    public boolean isNewMessageToastShown() {
        return _newMessageToast.isShowing();
    }

    public void hideNewMessageToast() {
        // Delegates to the toast view's jump-to-recent display.
        _newMessageToast.showJumpToRecent();
    }

    public void setNewMessageToastPending() {
        // Read only when the view is next created.
        toastPending = true;
    }

    /*-------------------------------------------------------------------------------*/

    public final class SendDelayHandler extends Handler {
        /**
         * Bound to the main looper in onCreateView.
         */
        public SendDelayHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Ends the thumbs-up throttle once SEND_DELAY_INTERVAL has passed.
            if (msg.what == MSG_END_SEND_DELAY) {
                sendDelayActive = false;
            }
        }
    }

    /**
     * Refreshes the button state and forwards every edit, then sends typing notifications at most
     * once per heartbeat interval.
     */
    private class TypingWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, including the clearing done after a send, so the buttons always
            // follow the current text.
            updateSendState();
            inputListener.onTextChanged(s, start, before, count);

            // Only focused edits that leave text behind count as typing, so deleting down to empty
            // sends nothing.
            if ( _messageEditText.hasFocus() && s != null && s.length() > 0 ) {

                // The heartbeat is read from the account's typing state. With a 3000 ms heartbeat,
                // edits at 0, 1000 and 3500 ms send notifications at 0 and 3500 ms only.
                if ( lastTypingSentTime == 0 || (System.currentTimeMillis() - lastTypingSentTime) > AccountManager.getInstance().requireAccountData().getTypingState().getClientHeartbeatMs()) {
                    // The notification carries userId as a decimal string.
                    AccountManager.getInstance().getRealTimeClient().sendTypingInteractionMessage(Long.toString(userId));
                    lastTypingSentTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            int orientation = getResources().getConfiguration().orientation;

            // Counts as a send only when the action ID equals 268435456 and the screen is in
            // landscape. Everything else returns false and is left to the default handling.
            boolean enterPressed = actionId == 268435456 && orientation == Configuration.ORIENTATION_LANDSCAPE;

            if (enterPressed) {
                if (hasMessageText()) {
                    appInstance.getEventBus().post(new SendTextEvent(getMessageText(), conversationId, UUID.randomUUID().toString(),
                            hasReply() ? replyToId : 0));
                    hideBotReplies();
                }
                // The field is cleared and the mode exited even when nothing was sent, and
                // returning true consumes the action.
                _messageEditText.setText("");
                exitInputMode();
                return true;
            }
            return false;
        }
    }

    /**
     * Tells taps from fast vertical swipes on the touch delegate while no input mode is active.
     */
    private class SwipeTouchListener implements View.OnTouchListener {
        /**
         * Pixels per second, matching computeCurrentVelocity(1000).
         */
        private static final float MIN_VELOCITY_Y = 1300;
        /**
         * Pixels of vertical travel after which a touch no longer counts as a tap.
         */
        private static final float MAX_DELTA_Y = 45;
        // Touch related constants
        private static final int INVALID_POINTER_ID = -1;

        /**
         * Holds the velocity from the latest ACTION_MOVE for use at ACTION_UP.
         */
        private float velocityY;
        private float touchDownY;
        /**
         * Only compared with 0. Non-zero means the touch still counts as a tap.
         */
        private long touchDownTime = 0;
        private VelocityTracker velocityTracker;
        private int activePointerId = INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // In any input mode the touch is not consumed here.
            if (inputMode != MODE_NONE) {
                return false;
            }

            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN: {
                    // Marks the start of a possible tap.
                    touchDownTime = (System.nanoTime());

                    if (velocityTracker == null) {
                        // Retrieve a new VelocityTracker object to watch the velocity of a
                        // motion.
                        velocityTracker = VelocityTracker.obtain();
                        if (velocityTracker == null) {
                            AppLogger.recordException(TAG,
                                    "Failed to obtain a velocity tracker. Some VelocityTrackers not released?");
                            // Without a tracker, the rest of the down handling is skipped.
                            break;
                        }
                    } else {
                        // Reset the velocity tracker back to its initial state.
                        velocityTracker.clear();
                    }

                    // Add a user's movement to the tracker.
                    velocityTracker.addMovement(event);

                    // Remember where the touch started
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    // The down point is what ACTION_MOVE measures travel against.
                    touchDownY = MotionEventCompat.getY(event, pointerIndex);
                    // Save the ID of this pointer (for dragging)
                    activePointerId = MotionEventCompat.getPointerId(event, 0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (velocityTracker == null) {
                        AppLogger.logWarning(TAG,
                                "ACTION_MOVE received before _velocityTracker was initialized.");
                        break;
                    }
                    // Add movement of touch pointer to calculate velocity
                    velocityTracker.addMovement(event);
                    // Requests velocity in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);

                    velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, activePointerId);

                    // Index of the active pointer
                    final int activePointerIndex = MotionEventCompat.findPointerIndex(
                            event, activePointerId);

                    // calculate delta Y
                    final float y = MotionEventCompat.getY(event, activePointerIndex);
                    final float deltaY = Math.abs(touchDownY - y);

                    // For example, down at y=500 and a move to y=440 gives 60 > 45, so the touch
                    // becomes a swipe candidate.
                    if (deltaY > MAX_DELTA_Y) {
                        // Invalidate touch-down
                        touchDownY = 0;
                        touchDownTime = 0;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    final int activePointerIndex = MotionEventCompat.findPointerIndex(
                            event, activePointerId);
                    // A tap is forwarded to the matching view. Otherwise a fast swipe decides:
                    // negative velocity (moving up the screen) opens text input, positive closes
                    // it. For example, -1500 px/s opens it, and -900 does nothing.
                    if (touchDownTime != 0) {
                        // Still a tap: dispatch it to the view under the pointer
                        dispatchReplyTouch(event, activePointerIndex);
                        touchDownTime = 0;
                    } else if (Math.abs(velocityY) > MIN_VELOCITY_Y) {
                        // fast swipe up opens text input, fast swipe down closes it
                        if (velocityY < 0) {
                            if (inputMode == MODE_NONE) {
                                switchToTextInput(false);
                            }
                        } else if (velocityY > 0) {
                            if (inputMode == MODE_TEXT) {
                                exitInputMode();
                            }
                        }
                    }

                    // Reset touch-down conditions
                    activePointerId = INVALID_POINTER_ID;

                    // Return the VelocityTracker if needed
                    if (velocityTracker != null) {
                        // Recycled and nulled so the next ACTION_DOWN obtains a fresh tracker.
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    // When the tracked finger lifts, the other of the first two pointers takes
                    // over.
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                    }
                    break;
                }
            }
            // Consumes every event in MODE_NONE, so the views underneath only get taps through
            // dispatchReplyTouch.
            return true;
        }
    }

    /**
     * Checks the send frame first, then the edit text, then the toolbar row below the edit text.
     * It compares event coordinates with each view's hit rectangle in its parent's coordinates,
     * and returns true when a target took the tap.
     */
    private boolean dispatchReplyTouch(MotionEvent event, int pointerIndex) {
        float pointerX = MotionEventCompat.getX(event, pointerIndex);
        float pointerY = MotionEventCompat.getY(event, pointerIndex);

        // One rectangle is reused for every test, so each test sees only the bounds written just
        // before it.
        Rect hitRect = new Rect();

        // Hit test special handling of send/reply button
        if (hitSendButton((int) pointerX, (int) pointerY, hitRect)) {
            return true;
        }

        // Hit test special handling of reply bar edit text
        _messageEditText.getHitRect(hitRect);
        if (hitRect.contains((int) pointerX, (int) pointerY)) {
            // Text mode is entered first, then the event is handed to the edit text so it can
            // place the cursor.
            switchToTextInput(true);
            // Edit text handles rest of touch event
            _messageEditText.onTouchEvent(event);
            return true;
        }

        // hit test bottom toolbar
        if (pointerY > hitRect.bottom) {

            _imageButtonKeyboardTyping.getHitRect(hitRect);
            if (hitRect.left <= pointerX && pointerX <= hitRect.right) {
                onClickImageButtonTyping();
                return true;
            }

            _imageButtonKeyboardCamera.getHitRect(hitRect);
            if (hitRect.left <= pointerX && pointerX <= hitRect.right) {
                onClickImageButtonCamera();
                return true;
            }

            _imageButtonKeyboardCamera.getGlobalVisibleRect(hitRect);
            _imageButtonKeyboardGallery.getHitRect(hitRect);
            if (hitRect.left <= pointerX && pointerX <= hitRect.right) {
                onClickImageButtonGallery();
                return true;
            }

            _imageButtonKeyboardFiles.getHitRect(hitRect);
            if (hitRect.left <= pointerX && pointerX <= hitRect.right) {
                onClickImageButtonFiles();
                return true;
            }

            _imageButtonKeyboardMicrophone.getHitRect(hitRect);
            if (hitRect.left <= pointerX && pointerX <= hitRect.right) {
                onClickImageButtonMicrophone();
                return true;
            }

            _imageButtonKeyboardLocation.getHitRect(hitRect);
            if (hitRect.left <= pointerX && pointerX <= hitRect.right) {
                onClickImageButtonLocation();
                return true;
            }
        }
        return false;
    }

    /**
     * Fills hitRect with the send frame's bounds and performs the send click on a hit.
     */
    private boolean hitSendButton(int x, int y,  Rect hitRect) {
        _frameLayoutSendButton.getHitRect(hitRect);
        if (hitRect.contains(x, y)) {
            onClickSendButton();
            return true;
        }
        return false;
    }

    public void sendTextMessage(String userEntry) {
        // Unlike onClickSendButton, this does not touch the edit text, the reply view or the
        // thumbs-up throttle.
        AccountManager.getInstance().getEventBus().post(new SendTextEvent(userEntry, conversationId, UUID.randomUUID().toString(),
                hasReply() ? replyToId : 0));
        hideBotReplies();
    }
    /**
     * Applies the spring's current value as opposite scales for the two buttons, driven by the
     * target set in animateSendButtons.
     */
    public class ThumbSpringListener extends SimpleSpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            // For example, at value 0.95 the thumb is scaled to 0.05 and hidden while send is at
            // 0.95; at 0.5 both show at half size.
            float thumbScale = 1f - (value);
            _thumbButton.setScaleX(thumbScale);
            _thumbButton.setScaleY(thumbScale);
            _sendButton.setScaleX(value);
            _sendButton.setScaleY(value);

            // hide the thumb button when it is almost fully scaled down
            if (value > 0.9) {
                _thumbButton.setVisibility(View.GONE);
            } else {
                _thumbButton.setVisibility(View.VISIBLE);
            }

            // hide the send button when it is almost fully scaled down
            if (value < 0.1f) {
                _sendButton.setVisibility(View.GONE);
            } else {
                _sendButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both SCREENLAYOUT_SIZE_XLARGE and SCREENLAYOUT_SIZE_LARGE count as a tablet.
     */
    public boolean isTabletScreen(Context context) {
        // Verify screen size
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // The masked screen-layout size is compared against the two size classes.
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge == true || large == true) {
            return true;
        }
        return false;
    }

    public Drawable tintIcon(boolean active, Drawable icon ) {
        // The icon is unwrapped before being wrapped again, so tinting it repeatedly reuses the
        // same underlying drawable.
        Drawable drawable = androidx.core.graphics.drawable.DrawableCompat.unwrap(icon);
        Drawable wrapped = androidx.core.graphics.drawable.DrawableCompat.wrap(drawable);
        // Active icons get the blue colour resource and inactive ones the medium gray.
        int color =  active ? R.color.prividor_blue : R.color.prividor_mediumGray;
        // set color
        androidx.core.graphics.drawable.DrawableCompat.setTint(wrapped, androidx.core.content.ContextCompat.getColor(getContext(), color));
        return wrapped;
    }

    public void updateModeIcons() {
        // At most one icon is highlighted, the one matching inputMode. In MODE_NONE every icon is
        // gray.
        _imageButtonKeyboardTyping.setImageDrawable(tintIcon(inputMode == MODE_TEXT, _imageButtonKeyboardTyping.getDrawable() ));
        _imageButtonKeyboardCamera.setImageDrawable(tintIcon(inputMode == MODE_CAMERA, _imageButtonKeyboardCamera.getDrawable() ));
        _imageButtonKeyboardGallery.setImageDrawable(tintIcon(inputMode == MODE_GALLERY_PHOTO_PICKER, _imageButtonKeyboardGallery.getDrawable() ));
        _imageButtonKeyboardFiles.setImageDrawable(tintIcon(inputMode == MODE_FILE_PICKER, _imageButtonKeyboardFiles.getDrawable() ));
        _imageButtonKeyboardMicrophone.setImageDrawable(tintIcon(inputMode == MODE_VOICE, _imageButtonKeyboardMicrophone.getDrawable() ));
        _imageButtonKeyboardLocation.setImageDrawable(tintIcon(inputMode == MODE_SHOW_LOCATION, _imageButtonKeyboardLocation.getDrawable() ));
    }
}
