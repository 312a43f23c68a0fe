package com.prividor.android.bulletins.composer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prividor.android.R;
import com.prividor.android.activity.BaseFragment;
import com.prividor.android.bulletins.DisplayableSender;

import java.util.ArrayList;

import app.model2.BulletinInfo;
import app.core.util.StringUtils;

import rx.Observable;
import rx.functions.Func5;

/**
 * First step of the bulletin editor. It exposes input and click streams to a host that must
 * implement ComposeHost.
 */
public class ComposeBulletinFragment extends BaseFragment {
  public static final String className = ComposeBulletinFragment.class.getName();
  private static final String bulletinInfoKey = className + ".STATE_BULLETIN_INFO";
  private static final String isEditingKey = className + ".STATE_IS_EDITING";

  public static class ComposeResult {
    ArrayList<DisplayableSender> senders;
    String title;
    String body;
    String ctaUrl;
    String ctaText;
  }

  /**
   * With a null bulletin no bundle is passed to setArguments, and populateView then starts from an empty
   * built bulletin with isEditing false.
   */
  public static ComposeBulletinFragment newInstance(BulletinInfo bulletin, boolean isEditing) {
    ComposeBulletinFragment fragment = new ComposeBulletinFragment();
    if (bulletin != null) {
      Bundle args = new Bundle();
      args.putParcelable(bulletinInfoKey, bulletin);
      args.putBoolean(isEditingKey, isEditing);
      fragment.setArguments(args);
    }
    return fragment;
  }

  public interface ComposeHost {
    void register(ComposeBulletinFragment fragment);

    void unregister(ComposeBulletinFragment fragment);
  }

  private ComposeBulletinView composeView;

  /**
   * Restore the state of the view and populate with the expected content.
   */
  private void populateView() {
    Bundle data = getArguments();

    BulletinInfo bulletin;
    boolean isEditing;
    if(data != null) {
      bulletin = data.getParcelable(bulletinInfoKey);
      isEditing = data.getBoolean(isEditingKey);
    } else {
      bulletin = BulletinInfo.newBuilder().build();
      isEditing = false;
    }

    String attachmentUrl = null;
    String attachmentContentType = null;
    // The attachment fields are filled only when the bulletin has at least one attachment. The
    // preview URL is preferred, and the content URL is used when it is null or empty. The MIME
    // type is taken either way.
    if(bulletin.getAttachments() != null && bulletin.getAttachments().size() > 0) {
      attachmentUrl = bulletin.getPreviewUrl();
      if(StringUtils.isEmpty(attachmentUrl)) {
        attachmentUrl = bulletin.getContentUrl();
      }
      attachmentContentType = bulletin.getMimeType();
    }

    composeView.populate(
        bulletin.getItems(),
        bulletin.getTitle(),
        bulletin.getBody(),
        bulletin.getCtaUrl(),
        bulletin.getCtaDisplayText(),
        attachmentUrl,
        attachmentContentType,
        isEditing);
  }

  /**
   * Combines the latest input values into a {@link ComposeResult}.
   *
   * @return the combining function
   */
  private Func5<ArrayList<DisplayableSender>, CharSequence, CharSequence, CharSequence, CharSequence, ComposeResult> resultCombiner(){
   // Argument order matches inputChanges: senders, title, body, CTA URL, CTA text. Each text must
   // be non-null because toString is called on it.
   return new Func5<ArrayList<DisplayableSender>, CharSequence, CharSequence, CharSequence, CharSequence, ComposeResult>() {
     @Override
     public ComposeResult call(ArrayList<DisplayableSender> displayableSenders, CharSequence title, CharSequence body, CharSequence ctaUrl, CharSequence ctaText) {
       ComposeResult result = new ComposeResult();
       result.senders = displayableSenders;
       result.title = title.toString();
       result.body = body.toString();
       result.ctaUrl = ctaUrl.toString();
       result.ctaText = ctaText.toString();
       return result;
     }
   };
  }

  /**
   * Emits the combined compose input whenever one of the inputs changes.
   *
   * @return input changes observable
   */
  public Observable<ComposeResult> inputChanges() {
    // combineLatest emits nothing until all five streams have emitted at least once. After that,
    // any single change re-emits a complete ComposeResult.
    return Observable.combineLatest(
        composeView.recipientSelections(),
        composeView.titleChanges(),
        composeView.bodyChanges(),
        composeView.ctaUrlChanges(),
        composeView.ctaTextChanges(),
        resultCombiner());
  }

  public Observable<Void> attachClicks() {
    return composeView.previewRetryClicks();
  }

  public Observable<Void> linkClicks() {
    return composeView.nextButtonClicks();
  }

  public Observable<Void> imageClicks() {
    return composeView.mediaButtonClicks();
  }

  public Observable<Void> dateClicks() {
    return composeView.removeAttachmentClicks();
  }

  public Observable<Void> cancelClicks() {
    return composeView.attachmentClicks();
  }

  public Observable<Void> deleteClicks() {
    return composeView.uploadRetryClicks();
  }

  public Observable<Void> previewClicks() {
    return composeView.closeClicks();
  }

  @Override
  public void onPause() {
    super.onPause();

    ((ComposeHost)getActivity()).register(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    ((ComposeHost)getActivity()).unregister(this);
  }

  /**
   * Set whether the next button is clickable
   *
   * @param enabled True if button is enabled, false to disable.
   */
  public void setNextEnabled(boolean enabled) {
    this.composeView.setNextButtonEnabled(enabled);
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
  {
    // The inflated view is not attached to the container here. populateView must run after
    // composeView is assigned because it writes into it.
    composeView = (ComposeBulletinView)inflater.inflate(R.layout.layout_compose_bulletin, container, false);
    populateView();
    return composeView;
  }

  /**
   * Display the attachment preview, either of the bulletin or of the given content.
   *
   * @param bulletin    The bulletin object containing preview content
   * @param messageId   The content to display in the preview; when empty the bulletin's is used
   */
  public void showSender(BulletinInfo bulletin, String messageId, int startTrim) {
    // A null bulletin is ignored. With an empty messageId, a previewable bulletin shows its
    // content URL (an empty string when that is null) with its MIME type, and any other bulletin
    // passes nulls. A non-empty messageId is loaded as the preview source with no MIME type.
    // startTrim is always passed through unchanged.
    if(bulletin == null) {
      return;
    }

    if(StringUtils.isEmpty(messageId)) {
      if(bulletin.isPreviewable()) {
        String attachmentUrl = bulletin.getContentUrl() != null ? bulletin.getContentUrl() : "";
        composeView.loadAttachmentPreview(attachmentUrl, bulletin.getMimeType(), startTrim);
      } else {
        composeView.loadAttachmentPreview(null, null, startTrim);
      }
    } else {
      composeView.loadAttachmentPreview(messageId, null, startTrim);
    }
  }
}
