/*
 * Shows the community rating of one phone number: the contact name or formatted number, the rating
 * icon, vote counts per category, the firms linked to the number and a list of comments. The
 * number arrives as an intent extra. onIntent resolves it to a NumberRating from RatingManager and
 * registers a listener on it, and every listener callback redraws the screen through
 * updateNumberRating. Loading starts in onCreate and onNewIntent only when the network is
 * connected. Firm entries open a detail screen, and the comments button opens RateCommentActivity
 * for the same number once the rating is loaded.
 */
package com.lormelin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormelin.api.rating.NumberRating;
import com.lormelin.api.rating.RatingManager;
import com.lormelin.api.user.UserManager;
import com.lormelin.item.CallType;

import cz.jalnenia.callinfo.CallWindowManager;

import jalnenia.util.FileLogger;
import jalnenia.util.Util;
import jalnenia.util.UtilContext;
import jalnenia.util.net.UtilNet;
import jalnenia.util.view.adapter.AdapterList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

public class RateActivity extends BaseBarActivity {

  /**
   * Intent extra key carrying the phone number as a String; RateCommentActivity reads the same
   * key.
   */
  public static final String EXTRA_PHONE_NUMBER = RateActivity.class.getName()
      + ".EXTRA_PHONE_NUMBER";

  /**
   * Adapter for the comment list; its items are replaced from the rating in onIntent and on every
   * updateNumberRating.
   */
  private final AdapterList mAdapter = new AdapterList();

  private TextView mRatingNumber = null;
  private TextView mRatingInfo = null;
  private ImageView mRatingIcon = null;

  private View mRatingContent = null;
  private View mRatingLoadProgress = null;
  private TextView mRatingTextLoadFailure = null;

  private TextView mRatingUsefullCount = null;
  private TextView mRatingNormalCount = null;
  private TextView mRatingAnnoyingCount = null;
  private TextView mRatingDangerousCount = null;
  private View mButtonComments = null;

  private RadioGroup mCommentRating = null;
  private TextView mComment = null;
  private Spinner mCommentCallType = null;
  private RadioGroup mCommentNumberType = null;

  /**
   * Rating for the current number, with mRatingApiListener attached; null until onIntent finds
   * one, and onCreate finishes the activity if it stays null.
   */
  private NumberRating mRating = null;

  /**
   * Starts the screen from any context. When the context has no activity behind it,
   * FLAG_ACTIVITY_NEW_TASK is added because Android requires it to start an activity from outside
   * an activity; otherwise the activity context is used. An empty or null number adds no extra.
   */
  public static void open(Context context, CharSequence phoneNumber) {
    if(context == null)
      return;
    Intent intent = new Intent(context, RateActivity.class);
    Context activityContext = UtilContext.getContextActivity(context);
    if(activityContext == null)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    else
      context = activityContext;
    if(!TextUtils.isEmpty(phoneNumber))
      intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber.toString());
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Resolves the rating before inflating the layout so the activity can finish without building
    // views when the intent names no known number.
    onIntent(getIntent());
    if(mRating == null) {
      finish();
      return;
    }
    setContentView(R.layout.activity_rate);

    ListView list = findViewById(R.id.list);

    View headerView = LayoutInflater.from(this).inflate(R.layout.rate_list_header, null);

    // Hides the comment list title when there are no comments; this is checked only here, not on
    // later updates.
    if(mRating.getRatingCommentList() == null || mRating.getRatingCommentList().size() == 0) {
      headerView.findViewById(R.id.rate_list_title).setVisibility(View.GONE);
    }
    // The header goes in before the adapter is set, the order older ListView versions require.
    list.addHeaderView(headerView);

    list.setAdapter(mAdapter);

    // Views must be looked up before updateNumberRating writes into them.
    setupRatingContentViews();
    updateNumberRating();

    // Without a connection no load is started, so an unloaded rating that is not loading shows the
    // failure text.
    if(UtilNet.isConnected(this)) {
      FileLogger.log(this, "<RATING>: " + this.getClass().getSimpleName() + ": Loading " + mRating);
      mRating.load(UserManager.getInstance(getApplication()).getUserInfo());
    }
  }

  @Override
  protected void onDestroy() {
    // Detaches the listener so the rating object stops calling back into this destroyed activity.
    if(mRating != null)
      mRating.removeListener(mRatingApiListener);
    super.onDestroy();
  }

  @Override
  protected void setupActionBar(@NonNull ActionBar bar) {
    super.setupActionBar(bar);
    bar.setDisplayHomeAsUpEnabled(true);
    // When this screen is the task's root, for example after open added FLAG_ACTIVITY_NEW_TASK,
    // the up button shows a close icon since there is no screen beneath it.
    if(isTaskRoot())
      bar.setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    onIntent(intent);
    // The number may have changed: show its rating and load it, as onCreate does.
    updateNumberRating();
    if(UtilNet.isConnected(this))
      mRating.load(UserManager.getInstance(getApplication()).getUserInfo());
  }

  @Override
  protected void onClick(final View v, int id) {
    super.onClick(v, id);
    switch(id) {
      case R.id.buttonComments:
        // The content panel is visible only when the rating is loaded, so comments open only for a
        // loaded rating.
        if(mRatingContent.getVisibility() == View.VISIBLE)
          RateCommentActivity.open(this, mRating.getPhoneNumber());
        break;
      }
  }

  protected void onIntent(Intent intent) {
    if(intent == null)
      return;
    String phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
    NumberRating numberRating = RatingManager.getInstance(getApplication())
        .getNumberRating(phoneNumber);
    // Unknown numbers keep the previous rating, listener and intent.
    if(numberRating == null)
      return;
    mAdapter.setItemArray(numberRating.getRatingCommentList());
    // Moves the listener from the previous rating to the new one so only the displayed number
    // triggers redraws.
    if(mRating != null)
      mRating.removeListener(mRatingApiListener);
    mRating = numberRating;
    mRating.addListener(mRatingApiListener);
    // Stores the intent so getIntent reflects the number now shown.
    setIntent(intent);
  }

  /**
   * Caches the header views that updateNumberRating fills; must run after setContentView.
   */
  protected void setupRatingContentViews() {
    mRatingNumber = findViewById(R.id.title);
    mRatingIcon = findViewById(R.id.ratingIcon);
    mRatingInfo = findViewById(R.id.info);

    mRatingContent = findViewById(R.id.ratingContent);
    mRatingLoadProgress = findViewById(R.id.progress);
    mRatingTextLoadFailure = findViewById(R.id.textLoadFailure);

    mRatingUsefullCount = findViewById(R.id.ratingUsefullCount);
    mRatingNormalCount = findViewById(R.id.ratingNormalCount);
    mRatingAnnoyingCount = findViewById(R.id.ratingAnnoyingCount);
    mRatingDangerousCount = findViewById(R.id.ratingDangerousCount);

    mButtonComments = findViewById(R.id.buttonComments);
    registerViewClick(mButtonComments);
  }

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
    callTypeList.add(new CallType(getString(R.string.rating_comment_no_topic)));
    if(list != null)
      callTypeList.addAll(list);
    mCommentCallType.setAdapter(new ArrayAdapter<CallType>(this, R.layout.call_type_item,
        callTypeList));
  }

  /**
   * Redraws from the rating's current state: the title, then one of three panels chosen by the
   * load flags, then the loaded details and comments. Example: isLoaded false and isLoading true
   * shows only the progress; both false shows only the failure text; isLoaded true shows the
   * content.
   */
  protected void updateNumberRating() {
    if(mRating == null)
      return;
    String contactName = null;
    Map<String, String> contact = CallWindowManager.from(getApplicationContext())
        .getDeviceContact(mRating.getPhoneNumber());
    if(contact != null)
      contactName = contact.get(ContactsContract.Contacts.DISPLAY_NAME);

    // With no device contact the formatted number is the title; with a contact, its display name
    // is the title and the raw number goes below it.
    if(contactName == null) {
      mRatingNumber.setText(Util.formatPhoneNumber(mRating.getPhoneNumber()));
    } else {
      mRatingNumber.setText(contactName);
      mRatingInfo.setText(mRating.getPhoneNumber());
    }

    boolean isLoaded = mRating.isLoaded();
    Util.showView(mRatingLoadProgress, !isLoaded
        && mRating.isLoading());
    Util.showView(mRatingTextLoadFailure, !isLoaded
        && !mRating.isLoading());
    Util.showView(mRatingContent, isLoaded, true);
    if(isLoaded) {

      final FlowLayout firmLayout = findViewById(R.id.firms);
      // Earlier firm views are cleared first; besides avoiding duplicates, addTextToInfo uses the
      // child count as the firm index, so the container must start empty.
      firmLayout.removeAllViews();
      for(int i = 0; i < mRating.getFirmCount(); i++) {
        addTextToInfo(mRating.getFirm(i).getFirmName(), "FirmDetail", firmLayout);
      }

      mRatingIcon.setImageResource(mRating.getRatingIcon());
      // Counts show with an x suffix, for example 3 becomes 3x.
      mRatingUsefullCount.setText(mRating.getRatingCountUsefull() + "x");
      mRatingNormalCount.setText(mRating.getRatingCountNormal() + "x");
      mRatingAnnoyingCount.setText(mRating.getRatingCountAnnoying() + "x");
      mRatingDangerousCount.setText(mRating.getRatingCountDangerous() + "x");
    }

    // Comments are refreshed even when the rating is not loaded.
    mAdapter.setItemArray(mRating.getRatingCommentList());
    mAdapter.notifyDataSetChanged();
  }

  /**
   * Every load event (start, cancel, finish, error) just redraws; updateNumberRating reads the
   * state from the rating rather than from the callback arguments.
   */
  private NumberRating.ApiListener mRatingApiListener = new NumberRating.ApiListener() {
    @Override
    public void onStart(NumberRating instance) {
      updateNumberRating();
    }

    @Override
    public void onCancel(NumberRating instance) {
      updateNumberRating();
    }

    @Override
    public void onFinish(NumberRating instance, JSONObject response) {
      updateNumberRating();
    }

    @Override
    public void onError(NumberRating instance, Exception exception) {
      updateNumberRating();
    }
  };

  /**
   * Inflates one firm entry into the container. Three trailing spaces separate entries in the flow
   * layout. A non-null action makes the entry clickable, tagged with the action and with the id of
   * the firm at the index the entry is about to take.
   */
  protected void addTextToInfo(String textValue, String action, ViewGroup container) {
    View view = LayoutInflater.from(this).inflate(R.layout.rate_activity_firm_textview, null);
    TextView title = view.findViewById(R.id.firm_name);
    String text = textValue + "   ";
    title.setText(text);
    if(action != null) {
      view.setTag(R.id.tag_action, action);
      // the view about to be added sits at index getChildCount(), matching the firm index
      view.setTag(R.id.tag_firmid, mRating.getFirm(container.getChildCount()).getFirmId());
      view.setOnClickListener(this);
    }
    container.addView(view);
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // Reacts only to views tagged by addTextToInfo with the firm detail action, passing along the
    // firm id tagged on the view.
    if(v.getTag(R.id.tag_action) == "FirmDetail"){
        Intent intent = new Intent(this, FirmDetailActivity.class);
        intent.putExtra("firmId", (String) v.getTag(R.id.tag_firmid));
        startActivity(intent);
    }
  }
}
