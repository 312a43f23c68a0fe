/*
 * Shows pending requests from RequestManager as rows and lets a user act on one by tapping it. A
 * tap either posts an OpenRequestDetailsEvent with the request's details URL, or stores the
 * request id and share token and runs joinLoader to join the conversation behind that token. On
 * success the conversation is saved locally, the request is marked pending with the current
 * contact's creation time, and a RequestJoinedEvent is posted on the event bus. On failure a toast
 * appears and the list is redrawn, which hides the row's progress bar again.
 */
package com.prividor.android.inbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prividor.android.R;
import com.prividor.android.api.GroupLinkEnvelope;
import com.prividor.android.exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;

import app.core.AccountManager;
import app.cache.query.ConversationStore;
import app.event.OpenRequestDetailsEvent;
import app.errors.RequestJoinedEvent;
import app.model2.Contact;
import app.model2.ConversationInfo;
import app.model2.RequestInfo;
import app.registry.RequestManager;
import app.core.TaskScheduler.ApiTask;
import app.util.AvatarBinder;
import app.util.PermissionUtils;
import app.util.Toaster;

public class RequestListAdapter extends BaseAdapter {

    List<RequestInfo> requests = new ArrayList<>();
    Context context;
    /**
     * Set by the latest claim tap before joinLoader runs. deliverWithError reads this field,
     * because that method receives only the token as its param.
     */
    long requestId = 0;
    String shareToken = "";
    protected final LayoutInflater inflater;

    private ApiTask<String, GroupLinkEnvelope> joinLoader = new ApiTask<String, GroupLinkEnvelope>() {
      @Override
      protected GroupLinkEnvelope compute(String shareToken) throws ApiException {
        return AccountManager.getInstance().getApiClient().joinConversation(shareToken);
      }

      @Override
      protected void deliverWithError(GroupLinkEnvelope result, String params, ApiException error) {

        if (result != null && result.getGroupLink() != null) {
          final ConversationStore accountData = AccountManager.getInstance().requireAccountData();
          // Saves the joined conversation and reads the stored record back by the returned local
          // id for the joined event.
          long localConversationId = accountData.saveConversation(result.getGroupLink().getConversation(), ConversationStore.FetchDirection.UPDATE);
          ConversationInfo conversationInfo = accountData.getConversationRecordById(localConversationId);
          Contact meContact = accountData.getCurrentContact();

          // Without a current contact the request status is left unchanged, but the joined event
          // is still posted.
          if (meContact != null) {
            RequestManager.getInstance().updateRequest(requestId, meContact.getCreatedAt(), "pending");
          }

          AccountManager.getInstance().getEventBus().post(new RequestJoinedEvent(conversationInfo.getLocalId()));
        } else {
          Toaster.showShortToast(context, context.getString(R.string.request_claim_error_text));
          notifyDataSetChanged();
        }

      }

    };

    public RequestListAdapter(Context context) {
      this.context = context;
      this.requests = RequestManager.getInstance().getPendingRequests();
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


  @Override
    public int getCount(){
      return requests == null ? 0 : requests.size();
    }

    @Override
    public RequestInfo getItem(int index){
      if (requests != null && index < requests.size()) {
        return this.requests.get(index);
      } else {
        return null;
      }
    }

    @Override
    public long getItemId(int position) {
      // Ids are row positions, so a request's id changes when the list is replaced or reordered.
      return position;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
  public View getView(final int position, View view, ViewGroup parent) {

      // Inflates again when there is no view or the recycled one lacks a RequestViewHolder tag. In
      // both cases the holder is then read back from the tag.
      if (view == null || !(view.getTag() instanceof RequestViewHolder)) {
          view = inflater.inflate(R.layout.list_item_request, parent, false);
          final RequestViewHolder viewHolder = new RequestViewHolder(view,
              R.id.request_avatar, R.id.request_avatar_text, R.id.request_creator_name,
              R.id.request_time, R.id.request_hotline_name, R.id.claim_request_progress);
          view.setTag(viewHolder);
      }

      final RequestViewHolder holder = (RequestViewHolder)view.getTag();
      final RequestInfo request = getItem(position);

      // Each of these child views is checked for null, so a layout without one of them simply
      // skips that field.
      if (holder.creatorName != null) {
          holder.creatorName.setText(request.getCreator().getFirstName() + " " + request.getCreator().getLastName());
      }
      if (holder.avatar != null) {
          AvatarBinder.bindAvatar(holder.avatarText, holder.avatar, request);
      }
      if (holder.hotlineName != null) {
          holder.hotlineName.setText(request.getBotName());
      }
      if (holder.time != null) {
          String relativeTime = RequestManager.getInstance().getRelativeTime(request);
          holder.time.setText(relativeTime);
      }

      // Hidden on every bind, so a recycled row does not keep a spinner from an earlier claim. A
      // tap shows it again until the list is redrawn.
      holder.progressBar.setVisibility(View.GONE);

      view.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View view){
            // Without a network connection nothing is dispatched and only a toast is shown.
            if (PermissionUtils.isNetworkAvailable(context)) {
              final RequestInfo request = getItem(position);
              if (request.isDetailsClickAction()) {
                AccountManager.getInstance().getEventBus().post(new OpenRequestDetailsEvent(request.getDetailsUrl()));
              } else {
                requestId = request.getId();
                shareToken = request.getConversation().getShareToken();
                AccountManager.getInstance().getDispatcher().execute(joinLoader, shareToken);
                holder.progressBar.setVisibility(View.VISIBLE);
              }
            } else {
              Toaster.showShortToast(context, context.getString(R.string.internet_connection_error));
            }
          }
      });

    // Returning true consumes long presses, so they trigger nothing further for the row.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        return true;
      }
    });

      return view;
  }

  public void updateRequests(List<RequestInfo> requests) {
    this.requests = requests;
    notifyDataSetChanged();
  }

  /**
   * Looks up the child views once, by the ids the caller passes; any id absent from the layout
   * leaves that field null.
   */
  public static final class RequestViewHolder {

      private final ImageView avatar;
      private final TextView avatarText;
      private final TextView creatorName;
      private final TextView time;
      private final TextView hotlineName;
      private ProgressBar progressBar;

      public RequestViewHolder(View view,
          int avatarViewId, int avatarTextViewId, int creatorNameId, int timeId, int hotlineNameId, int progressBarId) {
          this.avatar = view.findViewById(avatarViewId);
          this.avatarText = view.findViewById(avatarTextViewId);
          this.creatorName = view.findViewById(creatorNameId);
          this.time = view.findViewById(timeId);
          this.hotlineName = view.findViewById(hotlineNameId);
          this.progressBar = view.findViewById(progressBarId);
      }

  }

}
