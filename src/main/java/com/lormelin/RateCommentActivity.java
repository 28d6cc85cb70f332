/*
 * Lets the user submit a rating and an optional comment for one phone number. The number comes
 * from the intent extra shared with RateActivity and is resolved to a NumberRating via
 * RatingManager; the form is built from user settings and the call type list. On submit with a
 * loaded rating, a connected device sends the request through RatingCommentAddTask behind a
 * loading dialog and validates the reply, while an offline device queues the same request with
 * SerialRequestSender. Both paths end in onCommentAdd, where a null response means queued, or in
 * onCommentFail.
 */
package com.lormelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserManager;
import com.lormelin.item.CallType;

import cz.jalnenia.apihandler.AbstractServerTask;
import cz.jalnenia.apihandler.Request;
import cz.jalnenia.apihandler.SerialRequestSender;
import cz.jalnenia.apihandler.ServerException;

import jalnenia.util.Util;
import jalnenia.util.UtilContext;
import jalnenia.util.dialog.LoadingDialog;
import jalnenia.util.net.UtilNet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

public class RateCommentActivity extends BaseBarActivity {

  private RadioGroup mCommentRating = null;
  private TextView mComment = null;
  private Spinner mCommentCallType = null;
  private RadioGroup mCommentNumberType = null;

  /**
   * Rating the comment is for; null when the intent named no known number, and then the submit
   * button does nothing.
   */
  private NumberRating mRating = null;

  /**
   * Sends the comment off the main thread. start shows the loading dialog, doInBackground records
   * any failure in mError, and onPostExecute dismisses the dialog and chooses the success or
   * failure path from mError.
   */
  protected class RatingCommentAddTask extends AbstractServerTask<JSONObject> {

    /**
     * Null means success; any exception from building, sending or validating ends up here.
     */
    private Exception mError = null;

    @Override
    public AbstractServerTask<JSONObject> start() {
      new LoadingDialog().setTitle(getString(R.string.rating_comment_sending))
          .show(getSupportFragmentManager());
      return super.start();
    }

    @Override
    protected JSONObject doInBackground() {
      try {
        JSONObject response = sendComment();
        // A reply that fails validation becomes an exception, so it takes the same failure path as
        // a network error.
        validateCommentApiResponse(response);
        return response;
      } catch(Exception e) {
        Log.w(getClass().getSimpleName(), "Failed to send rating comment: " + e);
        mError = e;
        return null;
      }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
      super.onPostExecute(response);
      LoadingDialog.dismissDefault(getApplication());
      if(mError == null)
        onCommentAdd(response);
      else
        onCommentFail(mError);
    }
  }

  /**
   * Same launch rules as RateActivity.open: FLAG_ACTIVITY_NEW_TASK without an activity context,
   * and no extra for an empty number.
   */
  public static void open(Context context, CharSequence phoneNumber) {
    if(context == null)
      return;
    Intent intent = new Intent(context, RateCommentActivity.class);
    Context activityContext = UtilContext.getContextActivity(context);
    if(activityContext == null)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    else
      context = activityContext;
    if(!TextUtils.isEmpty(phoneNumber))
      intent.putExtra(RateActivity.EXTRA_PHONE_NUMBER, phoneNumber.toString());
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rate_comment);
    // Views are set up before onIntent; the form does not depend on the rating, so it shows even
    // when no rating is found.
    setupCommentContentViews();
    onIntent(getIntent());
  }

  @Override
  protected void setupActionBar(@NonNull ActionBar bar) {
    super.setupActionBar(bar);
    bar.setDisplayHomeAsUpEnabled(true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    onIntent(intent);
  }

  @Override
  protected void onClick(final View v, int id) {
    super.onClick(v, id);
    switch(id) {
      case R.id.buttonInsertComment:
        // Submits only for a loaded rating; otherwise the click is ignored.
        if(mRating != null && mRating.isLoaded()) {
          if(UtilNet.isConnected(RateCommentActivity.this))
            new RatingCommentAddTask().start();
          else {
            // Queuing runs on the main thread; an exception while building the request goes to
            // onCommentFail.
            try {
              JSONObject response = sendCommentOffline();
              onCommentAdd(response);
            } catch (Exception e) {
              onCommentFail(e);
            }
          }
        }
        break;
      }
  }

  protected void onIntent(Intent intent) {
    if(intent == null)
      return;
    String phoneNumber = intent.getStringExtra(RateActivity.EXTRA_PHONE_NUMBER);
    NumberRating numberRating = RatingManager.getInstance(getApplication())
        .getNumberRating(phoneNumber);
    // Unknown numbers keep the previous rating and intent.
    if(numberRating == null)
      return;
    mRating = numberRating;
    setIntent(intent);
  }

  /**
   * Builds the request from the user's base request object plus the form values; throws when there
   * is no rating, which both send paths report as a failure.
   */
  protected JSONObject createAddCommentRequestJson() throws Exception {
    if(mRating == null)
      throw new Exception("No rating available");
    UserManager userManager = UserManager.getInstance(getApplicationContext());
    JSONObject json = LormelinApplication.getBaseRequestObject(userManager
        .getUserInfo());
    json.put("phone", mRating.getPhoneNumber());
    json.put("rating", getCommentRatingValue());
    json.put("comment", mComment.getText());
    CallType selectedCallType = (CallType) mCommentCallType.getSelectedItem();
    // No selection, or a type with a negative id, sends JSON null for callType.
    if(selectedCallType == null || selectedCallType.getId() < 0)
      json.put("callType", JSONObject.NULL);
    else
      json.put("callType", selectedCallType.getId());
    // The number type is sent as 1 for a company number and 0 otherwise.
    json.put("isFirm", isCompanyNumberSelected() ? 1 : 0);
    json.put("owner", JSONObject.NULL);
    return json;
  }

  protected JSONObject sendComment() throws Exception {
    return AbstractServerTask.exchangeJSONObject("https://crm.company.example/api", "/addPhoneSearchRating",
        createAddCommentRequestJson(), true);
  }

  // queues the request for later delivery; a null result marks the offline path
  protected JSONObject sendCommentOffline() throws Exception {
    SerialRequestSender.getInstance(getApplication()).submitAsFirst(
        new Request("https://crm.company.example/api/addPhoneSearchRating",
            createAddCommentRequestJson(), Request.Method.POST));
    return null;
  }

  /**
   * A reply is accepted only with no error key and a save value of ok. A missing save key makes
   * getString throw a JSONException, which also counts as a failure.
   */
  protected void validateCommentApiResponse(JSONObject json) throws Exception {
    if(json.has("error"))
      throw new ServerException(0, json.getString("error"));
    String save = json.getString("save");
    if(!save.equals("ok"))
      throw new ServerException(0, "save: " + save);
  }

  /**
   * A non-null response means the server accepted the comment, so the rating is reloaded to
   * include it; null means it was queued offline. Either way the screen closes.
   */
  protected void onCommentAdd(JSONObject response) {
    if(response != null) {
      Toast.makeText(this, R.string.rating_comment_send_success, Toast.LENGTH_SHORT).show();
      if(mRating != null)
        mRating.load(UserManager.getInstance(getApplication()).getUserInfo());
    } else {
      Toast.makeText(this, R.string.rating_comment_send_success_offline, Toast.LENGTH_SHORT).show();
    }
    finish();
  }

  /**
   * Shows only a toast; the screen stays open with the form filled so the user can retry.
   */
  protected void onCommentFail(Exception error) {
    Toast.makeText(this, R.string.rating_comment_send_fail, Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the checked button to the value sent as rating: useful 1, normal 0, annoying -1,
   * dangerous -2. With nothing checked the id is -1, which falls to default and sends 0.
   */
  public int getCommentRatingValue() {
    switch(mCommentRating.getCheckedRadioButtonId()) {
      default:
      case R.id.ratingRadioNormal:
        return 0;
      case R.id.ratingRadioUsefull:
        return 1;
      case R.id.ratingRadioAnnoying:
        return -1;
      case R.id.ratingRadioDangerous:
        return -2;
    }
  }

  public boolean isCompanyNumberSelected() {
    // Any other choice, including none, counts as not a company number.
    return mCommentNumberType.getCheckedRadioButtonId() == R.id.radioCompanyNumber;
  }

  /**
   * The comment field and its title show only when the user's settings enable comments; the call
   * type section has its own setting.
   */
  protected void setupCommentContentViews() {
    UserManager userManager = UserManager.getInstance(getApplication());
    mCommentRating = findViewById(R.id.commentRating);
    mComment = findViewById(R.id.comment);
    mCommentCallType = findViewById(R.id.commentCallTypeSelector);
    mCommentNumberType = findViewById(R.id.commentNumberType);
    boolean enabled = userManager.isRatingCommentEnabled();
    Util.showView(findViewById(R.id.commentTitle), enabled);
    Util.showView(mComment, enabled);
    Util.showView(findViewById(R.id.commentCallType), userManager.isRatingTopicEnabled());
    setCallTypeListSelection(RatingManager.getInstance(getApplication()).getCallTypeList());
    registerViewClick(findViewById(R.id.buttonInsertComment));
  }

  protected void setCallTypeListSelection(Collection<CallType> list) {
    if(mCommentCallType == null)
      return;
    List<CallType> callTypeList = new ArrayList<CallType>();
    // The no-topic entry is always first, so it is the spinner's default selection; a null list
    // leaves it as the only entry.
    callTypeList.add(new CallType(getString(R.string.rating_comment_no_topic)));
    if(list != null)
      callTypeList.addAll(list);
    mCommentCallType.setAdapter(new ArrayAdapter<CallType>(this, R.layout.call_type_item,
        callTypeList));
  }

}
