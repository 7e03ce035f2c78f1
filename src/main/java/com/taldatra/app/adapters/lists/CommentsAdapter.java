/*
 * Shows the comments (field reports) for one displayed target as cards in a RecyclerView and
 * handles writing, editing, deleting and confirming them. Database cursors are merged into an
 * in-memory list of CommentCursorCard objects by processNewCursor, which keeps any card being
 * edited, then sorts the list newest first and redraws it. Each card parses its vote columns and
 * builds its footer text once, and onBindViewHolder draws it either as an editable field with
 * clickable date and reporter spans or as read-only text with a confirmation line. Popup dialogs
 * and the card buttons send edits, deletes and confirm votes through a sync check and a login
 * prompt to background tasks. Edit state is kept in shared preferences under a key supplied by the
 * edit-handling fragment, and the adapter registers itself on the default EventBus to hear when a
 * save has succeeded.
 */
package com.taldatra.app.adapters.lists;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.TextKeyListener;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyAPI;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.asynctasks.DeleteResourceTask;
import com.taldatra.app.asynctasks.SaveConfirmTask;
import com.taldatra.app.asynctasks.SuccessCallback;
import com.taldatra.app.fragments.LoginSuccessCallback;
import com.taldatra.app.fragments.VoteWithUser;
import com.taldatra.app.fragments.dialogs.LocalLoginDialog;
import com.taldatra.app.fragments.handlers.EditHandlingFragment;
import com.taldatra.app.hampclientwrappers.ProxyIDWrapper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventClickedAddComment;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventSaveResourcesableSucceeded;
import com.taldatra.app.util.Keyboard;
import com.taldatra.app.util.PrivilegeManager;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.TextUtils;
import com.taldatra.app.util.Truss;
import com.taldatra.app.util.Utils;
import com.taldatra.app.util.Validator;
import com.taldatra.app.util.format.Strings;
import com.taldatra.app.widgets.links.DatePickerDialogClickableSpan;
import com.taldatra.app.widgets.links.EditTextDialogClickableSpan;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every adapter instance shares it; each constructor call overwrites it with the
     * metrics of the default display.
     */
    private final static DisplayMetrics dm = new DisplayMetrics();
    private Activity mActivityContext = null;
    private EditHandlingFragment mEditHandlingFragment = null;
    private MyBottomSheetPageBase mBottomSheetPageBase = null;

    /**
     * Moves input focus into the first card in edit mode, places the cursor after its last
     * character and opens the keyboard. It does nothing if no card is editing, or if that card has
     * not yet been bound, since edit_text is only set in onBindViewHolder. The window is reached
     * through the edit-handling fragment's activity, so that fragment must be attached when this
     * runs.
     */
    public void focusOnActiveCard() {
        CommentCursorCard activeCommentCursorCard = getEditingCard();
        if (activeCommentCursorCard==null)
            return;
        EditText active_edit_text = activeCommentCursorCard.edit_text;
        if (active_edit_text==null)
            return;
        // clear focus on the currently focused element before moving focus to the edit text
        final View current_focus = mEditHandlingFragment.getActivity().getWindow().getCurrentFocus();
        if (current_focus != null) {
            current_focus.clearFocus();
        }
        active_edit_text.setSelection(
                active_edit_text.length());
        active_edit_text.requestFocus();
        Keyboard.open(active_edit_text);

    }

    /**
     * Stable ids are on because getItemId returns each card's comment_id, so RecyclerView can
     * follow a card across the reorders done by reSort. Registering on EventBus lets onEvent
     * receive save results. If registration throws, for example because this object is already
     * registered, the error is only logged and the adapter is still built.
     */
    public CommentsAdapter(Activity context, EditHandlingFragment edf, MyBottomSheetPageBase bp) {
        super();
        setHasStableIds(true);
        mActivityContext = context;
        mActivityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mEditHandlingFragment = edf;
        mBottomSheetPageBase = bp;

        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            Log.e("e", "EventBusException " + e.toString());
            e.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same constant, so all rows share one view type and one
        // layout.
        return Integer.MIN_VALUE + 2;
    }

    @Override
    public CommentsAdapter.CommentsCardViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_edit_comm_list_cursor_layout, parent, false);
        // The row gets a click listener that does nothing and a long-click listener that returns
        // false, so a long press is not consumed. onBindViewHolder replaces the click listener on
        // each bind.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // attach a long click listener to the row view
        v.setOnLongClickListener(new View.OnLongClickListener() {
                                     @Override
                                     public boolean onLongClick(View v) {
                                         return false;
                                     }
                                 }
        );


        return new CommentsCardViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mInternalCommentsCursorCardList.size();
    }

    @Override
    public long getItemId(int pos) {
        // An out-of-range position returns -1 rather than throwing.
        if (!(pos >= 0 && pos < getItemCount()))
            return -1;
        CommentCursorCard commentCursorCard = mInternalCommentsCursorCardList.get(pos);
        return commentCursorCard.comment_id;
    }


    /**
     * Used during binding so that, while any card is in edit mode, no row reacts to clicks.
     */
    private boolean isAnyCardEditing() {
        for (CommentCursorCard commentCursorCard : mInternalCommentsCursorCardList) {
            if (commentCursorCard.editable)
                return true;
        }
        return false;
    }

    /**
     * Returns the first editable card in list order, or null. focusOnActiveCard relies on this.
     */
    private CommentCursorCard getEditingCard() {
        for (CommentCursorCard commentCursorCard : mInternalCommentsCursorCardList) {
            if (commentCursorCard.editable)
                return commentCursorCard;
        }
        return null;
    }

    /**
     * Turning the ripple on resolves the theme's selectableItemBackground attribute from the
     * application context and sets it as the background resource. Turning it off removes the
     * background. The TypedArray is recycled only after its resource id has been read.
     */
    private void setRippleBackground(View v, boolean onOff) {
        if (onOff) {
            int[] attrs = new int[]{android.R.attr.selectableItemBackground};
            TypedArray ta = MyApplication.getInstance().obtainStyledAttributes(attrs);
            int backgroundResource = ta.getResourceId(0, 0);
            v.setBackgroundResource(backgroundResource);
            ta.recycle();
        } else {
            v.setBackground(null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vvh, int pos) {
        // The same range guard as getItemId, so a stale position binds nothing.
        if (!(pos >= 0 && pos < getItemCount()))
            return;
        final CommentCursorCard card = mInternalCommentsCursorCardList.get(pos);
        ImageView card_thumbnail_image = ((CommentsCardViewHolder) vvh).getCardThumbnailImageView();
        EditText card_edit_text = ((CommentsCardViewHolder) vvh).getCardEditText();
        AutofitTextView comment_footer_1 = ((CommentsCardViewHolder) vvh).getCommentFooter1();
        AutofitTextView comment_footer_2 = ((CommentsCardViewHolder) vvh).getCommentFooter2();
        View overflow = ((CommentsCardViewHolder) vvh).getOverflow();
        View acc_inacc_ll = ((CommentsCardViewHolder) vvh).getCardsAccurateInaccurate();
        View card_accurate = ((CommentsCardViewHolder) vvh).getCardAccurate();
        @SuppressWarnings("UnnecessaryLocalVariable")
        final View card_inaccurate = ((CommentsCardViewHolder) vvh).getCardInaccurate();
        final View rowView = ((CommentsCardViewHolder) vvh).getRowView();

        // The card is stored on the row view so that click handlers, showCommentDialog and the
        // clickable confirmation span can find the card from a view alone.
        rowView.setTag(R.id.COMMENT_CONTENT_TAG, card);


        // The card keeps a reference to the EditText it was last bound to. saveActiveComment,
        // focusOnActiveCard and the span callbacks read the user's typed text through this field.
        card.edit_text = card_edit_text;

        // Always true, so both edit-mode branches below depend only on card.editable.
        boolean last_version = true;
        /**
         * editable?
         */

        if (card.editable && last_version) {
            // In edit mode the field is made focusable, given a sentence-capitalising key listener
            // and multi-line text input, and the keyboard is opened. Link movement is enabled on
            // footer 1 so its date and reporter spans can be tapped. The overflow button is hidden
            // while editing.
            card_edit_text.setFocusable(true);
            card_edit_text.setFocusableInTouchMode(true);
            card_edit_text.setSelection(
                    card_edit_text.getText().length());
            card_edit_text.setKeyListener(TextKeyListener.getInstance(
                    false,
                            TextKeyListener.Capitalize.SENTENCES));
            card_edit_text.setMovementMethod(LinkMovementMethod.getInstance());
            card_edit_text.requestFocus();
            card_edit_text.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            Keyboard.open(card_edit_text);
            comment_footer_1.setMovementMethod(LinkMovementMethod.getInstance());
            comment_footer_2.setMovementMethod(LinkMovementMethod.getInstance());
            overflow.setVisibility(View.GONE);

        } else {
            // In read-only mode the field takes no focus or key input. Footer 2 still gets link
            // movement because the confirmation text it shows may contain the clickable "You" span
            // built in recomputeDerivedFields.
            card_edit_text.setFocusable(false);
            card_edit_text.setFocusableInTouchMode(false);
            card_edit_text.setKeyListener(null);
            card_edit_text.setMovementMethod(null);
            comment_footer_1.setMovementMethod(null);
            comment_footer_2.setMovementMethod(LinkMovementMethod.getInstance());
            overflow.setVisibility(View.VISIBLE);

        }
        // The field is filled from card.text on every bind, so typing that has not been copied
        // into card.text is overwritten whenever the list rebinds.
        card_edit_text.setText(card.text);

        if (card.editable && last_version) {

            // Picking a date first copies the text typed so far into card.text, because
            // notifyDataSetChanged rebinds the row and setText(card.text) would otherwise wipe the
            // typing. The picked day is stored as epoch milliseconds, along with its formatted
            // string.
            ClickableSpan dpCs = new DatePickerDialogClickableSpan(card, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    Calendar c = Calendar.getInstance();
                    c.set(year, monthOfYear, dayOfMonth);
                    card.text = card.edit_text.getText();
                    card.dateObserved = c.getTimeInMillis();
                    card.dateObservedString = Strings.prettyDate(card.dateObserved);
                    notifyDataSetChanged();
                }
            }, mActivityContext);

            // Same pattern as the date span: save the typed text, then store the trimmed reporter
            // name, then rebind.
            ClickableSpan etdCs = new EditTextDialogClickableSpan(card, new EditTextDialogClickableSpan.OnTextSetListener() {
                @Override
                public void onTextSet(String inputText) {
                    card.text = card.edit_text.getText();
                    card.reporterName = inputText.trim();
                    notifyDataSetChanged();
                }
            }, mActivityContext);

            // Span stack for the edit-mode footer. The date-picker span is pushed first and wraps
            // a calendar icon image span, which replaces the "*" placeholder, two spaces and the
            // italic date; it is closed by the second pop after the date. A bullet then separates
            // the italic reporter name, which stays open for the steps below.
            Truss t = new Truss()
                    .pushSpan(dpCs)
                    .pushSpan(new ImageSpan(mActivityContext, R.drawable.ic_insert_invitation_blue_18dp, ImageSpan.ALIGN_BOTTOM))
                    .append("*")
                    .popSpan()
                    .append("  ")
                    .pushSpan(Truss.italicSpan())
                    .append(card.dateObservedString)
                    .popSpan()
                    .popSpan()
                    .append(" \u2022 ")
                    .pushSpan(Truss.italicSpan());
            // The reporter name is tappable only when the privilege manager allows editing any
            // comment. The matching pop at the later check must use the same condition so that
            // pushes and pops stay paired.
            if(PrivilegeManager.getInstance().allowEditAnyComment())
                t.pushSpan(etdCs);
            // Name precedence is reporterName first, then author, then an empty string.
            if (card.reporterName!=null) {
                t.append(card.reporterName);
            } else if (card.author!=null) {
                t.append(card.author);
            } else {
                t.append("");
            }

            if(PrivilegeManager.getInstance().allowEditAnyComment())
                t.popSpan();
            // Closes the italic span opened before the name.
            t.popSpan();

            comment_footer_1.setText(t.build());
            // No confirmation line is shown while a card is being edited.
            comment_footer_2.setVisibility(View.GONE);

        } else {
            // Read-only footer: italic date, a bullet and the italic name, followed by optional
            // bullet-separated "edited" and "not uploaded" markers. For a card from the database
            // with no committime this reads like "Unknown • Name • <not uploaded text>".
            Truss t = new Truss()
                    .pushSpan(Truss.italicSpan())
                    .append(card.dateObservedString)
                    .popSpan()
                    .append(" \u2022 ")
                    .pushSpan(Truss.italicSpan());
            if (card.reporterName!=null) {
                t.append(card.reporterName);
            } else if (card.author!=null) {
                t.append(card.author);
            } else {
                t.append("");
            }
            t.popSpan()
                    ;
            if (!TextUtils.isEmpty(card.modifierEdited)) {
                t.append(" \u2022 ")
                        .pushSpan(Truss.italicSpan())
                        .append(card.modifierEdited)
                        .popSpan();
            }
            if (!TextUtils.isEmpty(card.modifierNotUploaded)) {
                t.append(" \u2022 ")
                        .pushSpan(Truss.italicSpan())
                        .append(card.modifierNotUploaded)
                        .popSpan();
            }

            comment_footer_1.setText(t.build());

            // Footer 2 shows the confirmation text built by recomputeDerivedFields and is hidden
            // when that text is empty.
            if (!TextUtils.isEmpty(card.confirmation)) {
                Truss t2 = new Truss()
                        .pushSpan(Truss.italicSpan())
                        .append(card.confirmation)
                        .popSpan();
                comment_footer_2.setText(t2.build());
                comment_footer_2.setVisibility(View.VISIBLE);
            } else {
                comment_footer_2.setVisibility(View.GONE);
            }

        }

        // The author's thumbnail is loaded by owner id on a worker thread, so the image may appear
        // after binding finishes.
        new FeedThumbnail().loadImage(card_thumbnail_image, card.owner_id,
                FeedThumbnail.LOAD_ON_THREAD.WORKER);



        // The accurate/inaccurate buttons appear only on the top row, and only when that card is
        // not being edited. They fade in from transparent over 700 ms on each such bind.
        if (pos == 0 && !card.editable) {
            acc_inacc_ll.setAlpha(0.0f);
            acc_inacc_ll.setVisibility(View.VISIBLE);
            acc_inacc_ll.animate().alpha(1.0f).setDuration(700);
        } else {
            acc_inacc_ll.setVisibility(View.GONE);
        }

        /**
         * setup click handlers:
         */

        if (!card.editable && !isAnyCardEditing()) {
            setRippleBackground(rowView, true);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentDialog(v);
                }
            });
        } else {
            setRippleBackground(rowView, false);
            rowView.setOnClickListener(null);
        }

        // The row is reached through two getParent steps, so this depends on the button sitting
        // two levels below the row in the card layout. The card is read back from the row's tag,
        // and a null dialog is passed because there is no popup to dismiss.
        card_accurate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View row = (View) v.getParent().getParent();
                final CommentCursorCard rowCard = (CommentCursorCard) row.getTag(R.id.COMMENT_CONTENT_TAG);
                handleConfirm(
                        (rowCard.target_id),
                        rowCard.comment_id.longValue(),
                        rowCard.comment_version.longValue(),
                        null, card
                );
            }
        });

        // Saying the top report is inaccurate starts a new report rather than recording a vote.
        card_inaccurate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddComment();
            }
        });

    }


    /**
     * Builds a card from the cursor's current row; the caller must already have moved the cursor
     * to that row. A null cursor instead yields a new, unsaved card for the current user on the
     * displayed target, with a fresh proxy id. In both cases the display fields are derived at the
     * end.
     */
    protected CommentCursorCard getCommentCardFromCursor(@Nullable Cursor cur) {
        CommentCursorCard commentCursorCard = new CommentCursorCard();
        if (cur != null) {
            commentCursorCard.fromCursor = true;

            commentCursorCard.owner_id = cur.getLong(cur.getColumnIndexOrThrow(
                    "owner_id"));

            commentCursorCard.target_id = cur.getLong(cur.getColumnIndexOrThrow(
                    "target_id"));

            commentCursorCard.comment_id = cur.getLong(cur.getColumnIndexOrThrow(
                    "_id"));

            commentCursorCard.comment_version = cur.getLong(cur.getColumnIndexOrThrow(
                    "version"));

            // Votes arrive as five parallel strings, one per column, whose entries are joined by
            // the record separator. Entry i of each list describes the same vote.
            List<VoteWithUser> votes = new ArrayList<>();
            List<Vote> myVotesList = new ArrayList<>();
            String voter_displayname_list = cur.getString(cur.getColumnIndexOrThrow(
                    "voter_displayname_list"));
            String voter_user_id_list = cur.getString(cur.getColumnIndexOrThrow(
                    "voter_user_id_list"));
            String vote_tm_list = cur.getString(cur.getColumnIndexOrThrow(
                    "vote_tm_list"));
            String vote_type_list = cur.getString(cur.getColumnIndexOrThrow(
                    "vote_type_list"));
            String vote_is_set_list = cur.getString(cur.getColumnIndexOrThrow(
                    "vote_is_set_list"));
            // voter_displayname_list is left out of this null check: a voter with no stored
            // display name is left out of the name list, which is then null or shorter.
            if (voter_user_id_list != null &&
                    vote_tm_list != null &&
                    vote_type_list != null &&
                    vote_is_set_list != null) {

                final List<String> voterNameList = voter_displayname_list == null
                        ? Collections.<String>emptyList()
                        : Arrays.asList(voter_displayname_list.split(Constants.RECORD_SEPARATOR_STRING));
                final List<String> voterIdList = Arrays.asList(
                        voter_user_id_list.split(Constants.RECORD_SEPARATOR_STRING));
                final List<String> voteTimestampList = Arrays.asList(
                        vote_tm_list.split(Constants.RECORD_SEPARATOR_STRING));
                final List<String> voteTypeList = Arrays.asList(
                        vote_type_list.split(Constants.RECORD_SEPARATOR_STRING));
                final List<String> voteIsSetList = Arrays.asList(
                        vote_is_set_list.split(Constants.RECORD_SEPARATOR_STRING));

                // Votes are built only when the id, type, set and time lists have equal lengths.
                // On any mismatch the card gets no votes at all. The name list is not part of this
                // length check: names are used only when there is one for each id, since a
                // shorter list no longer says whose name is missing.
                if (voterIdList.size() == voteTypeList.size() &&
                        voterIdList.size() == voteIsSetList.size() &&
                        voterIdList.size() == voteTimestampList.size()) {
                    // Worked example: ids "7", "9"; types "1", "1"; set "1", "0"; times "100",
                    // "200". Both entries are parsed, but only voter 7 gets a Vote because voter
                    // 9's set value is 0. Voter 7's name is used only if the name list also has
                    // two entries; otherwise it is an empty string. A non-numeric entry makes
                    // Long.parseLong or Integer.valueOf throw NumberFormatException, which this
                    // method does not catch.
                    for (int i = 0; i < voterIdList.size(); ++i) {
                        long voter_id = Long.parseLong(voterIdList.get(i));
                        String voterDisplayname = voterNameList.size() == voterIdList.size() ? voterNameList.get(i) : "";
                        long vote_tm = Long.parseLong(voteTimestampList.get(i));
                        int vote_value = Integer.valueOf(voteIsSetList.get(i));
                        // Unset votes are skipped entirely and appear in neither list.
                        if (vote_value != 0) {
                            VoteType vote_type = VoteType.findByValue(
                                    Integer.parseInt(voteTypeList.get(i)));
                            Vote vote = new Vote();
                            vote.setVote_type(vote_type).setValueIsSet(
                                    Integer.valueOf(voteIsSetList.get(i)) > 0);
                            vote.setTimestamp(vote_tm);
                            vote.setValue(vote_value);
                            VoteWithUser voteWithUser = new VoteWithUser(voter_id, voterDisplayname, vote);
                            votes.add(voteWithUser);
                            // Votes cast by the signed-in user, whose id comes from shared
                            // preferences, are also kept in myVotes; showConfirmDialog reads the
                            // confirm vote from there.
                            if (voter_id == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                                myVotesList.add(vote);
                            }
                        }
                    }
                }
            }
            commentCursorCard.allVotes = votes;
            commentCursorCard.myVotes = myVotesList;

            // A missing observation date stays null so that recomputeDerivedFields and reSort fall
            // back to committime.
            if (cur.isNull(cur.getColumnIndexOrThrow(
                    "date_observed"))) {
                commentCursorCard.dateObserved = null;
            } else {
                commentCursorCard.dateObserved = cur.getLong(cur.getColumnIndexOrThrow(
                        "date_observed"));
            }

            if (cur.isNull(cur.getColumnIndexOrThrow(
                    "reporter_name"))) {
                commentCursorCard.reporterName = null;
            } else {
                commentCursorCard.reporterName = cur.getString(cur.getColumnIndexOrThrow(
                        "reporter_name"));
            }


            // The comment text is stored as a blob and decoded with the platform default charset.
            // saveActiveComment encodes with String.getBytes(), which uses the same default.
            byte[] b = cur.getBlob(cur.getColumnIndexOrThrow(
                    "commenttext"));
            // A null blob leaves text unset (null).
            if (b != null) {
                commentCursorCard.text = new String(b);

            }

            commentCursorCard.author = cur.getString(cur.getColumnIndexOrThrow(
                    "displayname"));
            commentCursorCard.committime = cur.getLong(cur.getColumnIndexOrThrow(
                    "committime"));


        } else {
            // A new local card has fromCursor false. processNewCursor therefore never removes it,
            // and revertActiveCard or an empty save drops it from the list.
            commentCursorCard.fromCursor = false;
            commentCursorCard.owner_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
            commentCursorCard.target_id = mBottomSheetPageBase.displayedId();
            // The proxy id serves as this card's id and stable item id until a saved copy arrives
            // from the database.
            commentCursorCard.comment_id =
                    ProxyIDWrapper.getInstance().getNewProxyID();
            commentCursorCard.comment_version = 1L;
            commentCursorCard.allVotes = new ArrayList<>();
            commentCursorCard.myVotes = new ArrayList<>();
            commentCursorCard.text = "";
            commentCursorCard.author = SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME);
            commentCursorCard.dateObserved = System.currentTimeMillis();
            // committime 0 with a non-null dateObserved means the card sorts by its observation
            // time.
            commentCursorCard.committime = 0L;
            commentCursorCard.reporterName = null;
        }

        // Builds dateObservedString, the modifiers, last_accurate_vote_tm and the confirmation
        // text from the fields set above; it must run after all of them are filled in.
        commentCursorCard.recomputeDerivedFields();

        return commentCursorCard;
    }

    /**
     * Three outcomes: do nothing while the initial sync is incomplete; if the user is signed out,
     * show the login dialog and, once login succeeds, post EventClickedAddComment on the bus
     * instead of adding the card directly; otherwise add the card now.
     */
    public void handleAddComment() {

        if (Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            return;
        } else if (!Utils.isUserLoggedIn()) {
            LocalLoginDialog.showLoginDialog(
                    mActivityContext,
                    "You need to be signed in to add field reports...",

                    new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {
                            EventBus.getDefault().post(new EventClickedAddComment());
                        }
                    });
        } else {
            handleAddCommentLoggedIn();
        }
    }


    /**
     * Inserts a blank editable card at the top of the list and records EDITING_REPORT in
     * preferences under the fragment's edit-state key. It does not call reSort, so the card stays
     * at position 0 until the next sort.
     */
    public void handleAddCommentLoggedIn() {
        CommentCursorCard ccc = getCommentCardFromCursor(null);
        ccc.editable = true;
        ccc.dateObserved = System.currentTimeMillis();
        ccc.dateObservedString = "now";
        ccc.text = "";
        int index = 0;
        mInternalCommentsCursorCardList.add(index, ccc);
        notifyDataSetChanged();

        SP.getDef().edit().putInt(mEditHandlingFragment.getSPEditState(), EditState.EDITING_REPORT).apply();
    }

    /**
     * Sorts newest first by a key computed for each card. The key is dateObserved if set;
     * otherwise, for a negative id, 9999999990 minus the id; otherwise committime. That value is
     * then raised to the card's latest accurate-vote time.
     */
    private void reSort() {
        Collections.sort(mInternalCommentsCursorCardList,
                new Comparator<CommentCursorCard>() {
                    @Override
                    public int compare(CommentCursorCard c1, CommentCursorCard c2) {
                        long c1val;
                        if (c1.dateObserved != null) {
                            c1val = c1.dateObserved;
                        } else if (c1.comment_id < 0) {
                            // Worked example: ids -3 and -5 give keys 9999999993 and 9999999995,
                            // so among such cards the more negative id sorts first.
                            c1val = 9999999990L - c1.comment_id;
                        } else {
                            c1val = c1.committime;
                        }
                        // A recent confirm vote lifts an older report up the list. For example, a
                        // report observed at 1000 but confirmed at 5000 sorts with key 5000.
                        c1val = Math.max(c1val, c1.last_accurate_vote_tm);

                        long c2val;
                        if (c2.dateObserved != null) {
                            c2val = c2.dateObserved;
                        } else if (c2.comment_id < 0) {
                            c2val = 9999999990L - c2.comment_id;
                        } else {
                            c2val = c2.committime;
                        }
                        c2val = Math.max(c2val, c2.last_accurate_vote_tm);

                        // Arguments are reversed (c2 before c1), so larger keys come first.
                        return Long.compare(c2val, c1val);
                    }
                });
    }


    /**
     * Inner, not static, class: each card holds a reference to its adapter, which its confirmation
     * span uses to call showConfirmDialog. Public fields hold row data; package-private fields
     * hold display strings produced by recomputeDerivedFields.
     */
    public class CommentCursorCard {

        public Long owner_id;
        public Long target_id;
        public Long
                comment_id;
        public Long
                comment_version;
        public Long
                committime;
        public Long
                dateObserved;
        public CharSequence
                reporterName;
        /**
         * Formatted date shown in the footer: "now" for new local cards, "Unknown" when a stored
         * card has neither an observation date nor a committime.
         */
        CharSequence
                dateObservedString;
        CharSequence
                text;
        /**
         * True when the card came from a database row. processNewCursor removes only such cards
         * when their row disappears, and save and revert treat local and stored cards differently
         * by this flag.
         */
        boolean fromCursor;
        /**
         * Edit mode flag. Binding, row clicks, processNewCursor's replace step and
         * saveActiveComment all depend on it.
         */
        public boolean editable;
        CharSequence
                modifierEdited;
        CharSequence
                modifierNotUploaded;
        CharSequence
                confirmation;
        public List<VoteWithUser>
                allVotes;
        public List<Vote>
                myVotes;
        CharSequence
                author;
        /**
         * Latest timestamp among set accurate votes, or 0 when there are none. reSort uses it as
         * well as the footer.
         */
        public long last_accurate_vote_tm;
        /**
         * Last EditText this card was bound to; null until the first bind.
         */
        public EditText edit_text;

        /**
         * For stored cards the date string falls back from dateObserved to committime. A
         * committime of 0 marks the card as not uploaded and shows "Unknown". New local cards
         * always show "now". The vote scan then builds the confirmation text used in footer 2.
         */
        public void recomputeDerivedFields() {

            if (fromCursor) {
                if (dateObserved!=null) {
                    dateObservedString = Strings.prettyDate(dateObserved);
                } else if (committime == 0L) {
                    modifierNotUploaded = MyApplication.getInstance().getString(R.string.not_uploaded);
                    dateObservedString = "Unknown";
                } else {
                    dateObservedString = Strings.prettyDate(committime);
                }
                modifierEdited = "";
            } else {
                dateObservedString = "now";
            }

            boolean me_confirmed_or_denied = false;
            int n_others_confirmed_or_denied = 0;
            List<String> other_vote_names = new ArrayList<>();
            List<Long> other_vote_timestamps = new ArrayList<>();

            // Reset before the scan so that calling this again does not keep an old maximum.
            last_accurate_vote_tm = 0;
            if (allVotes != null && !allVotes.isEmpty()) {
                for (VoteWithUser voteWithUser : allVotes) {
                    if (voteWithUser.getVote().getVote_type() == VoteType.VOTE_ACCURATE) {
                        if (voteWithUser.getVote().getValue() != 0) {
                            last_accurate_vote_tm = Math.max(last_accurate_vote_tm, voteWithUser.getVote().getTimestamp());
                            // The signed-in user's own vote only sets a flag. Every other voter is
                            // counted, and their name and time are kept for the per-voter lines
                            // below.
                            if (voteWithUser.getUser_id() ==
                                    SP.getDef().getLong("id", Constants.DEFAULT_ME_ID)) {
                                me_confirmed_or_denied = true;
                            } else {
                                n_others_confirmed_or_denied++;
                                other_vote_names.add(voteWithUser.getDisplayname());
                                other_vote_timestamps.add(voteWithUser.getVote().getTimestamp());
                            }
                        }
                    }
                }

            }


            // Three forms: if the user voted, "✓ date • You", plus " and N others" when others
            // also voted, using the latest vote time; if one other user voted, "✓ date • Name";
            // otherwise one "✓ date • Name" line per other voter, each with that voter's own time.
            // For example, the user plus 2 others gives "✓ <latest date> • You and 2 others".
            if (last_accurate_vote_tm > 0) {
                if (me_confirmed_or_denied) {

                    Truss t = new Truss()
                            .pushSpan(new ImageSpan(MyApplication.getInstance(),
                                    R.drawable.ic_check_grey600_18dp,
                                    ImageSpan.ALIGN_BOTTOM))
                                    .append("*")
                                    .popSpan()
                                    .append(" ")
                                    .pushSpan(Truss.italicSpan())
                                    .append(Strings.prettyDate(last_accurate_vote_tm))
                                    .popSpan()
                                    .append(" \u2022 ")
                                    .pushSpan(Truss.italicSpan())
                                    .pushSpan(
                                            new ClickableSpan() {

                                                @Override
                                                public void onClick(View v) {
                                                    showConfirmDialog(v);
                                                }

                                                @Override
                                                public void updateDrawState(TextPaint ds) {
                                                    super.updateDrawState(ds);
                                                    ds.setColor(MyApplication.getInstance().getResources().getColor(R.color.Blue));
                                                    ds.setUnderlineText(false);
                                                }

                                            })
                                    .append("You")
                                    .popSpan();
                    // " and N others" goes inside the italic span opened before "You", which this
                    // pop closes.
                    if (n_others_confirmed_or_denied>0) {
                    t.append(" and ");
                    t.append(n_others_confirmed_or_denied);
                    t.append(" others");
                    t.popSpan();
                    }

                    confirmation = t.build();

                } else {
                    // Reaching this branch needs a set vote with a positive time from someone
                    // other than the user, so the count here is at least 1. The else branch below
                    // therefore handles two or more voters.
                    if (n_others_confirmed_or_denied == 1) {

                        Truss t = new Truss()
                                .pushSpan(new ImageSpan(MyApplication.getInstance(),
                                        R.drawable.ic_check_grey600_18dp,
                                        ImageSpan.ALIGN_BOTTOM))
                                .append("*")
                                .popSpan()
                                .append(" ")
                                .pushSpan(Truss.italicSpan())
                                .append(Strings.prettyDate(last_accurate_vote_tm))
                                .popSpan()
                                .append(" \u2022 ")
                                .pushSpan(Truss.italicSpan())
                                .append(other_vote_names.get(0))
                                .popSpan();
                        confirmation = t.build();


                    } else {
                        confirmation = "";
                        Truss t = new Truss();
                        for (int i=0; i < other_vote_names.size(); ++i) {
                            t.pushSpan(new ImageSpan(MyApplication.getInstance(),
                                    R.drawable.ic_check_grey600_18dp,
                                    ImageSpan.ALIGN_BOTTOM))
                                    .append("*")
                                    .popSpan()
                                    .append(" ")
                                    .pushSpan(Truss.italicSpan())
                                    .append(Strings.prettyDate(other_vote_timestamps.get(i)))
                                    .popSpan()
                                    .append(" \u2022 ")
                                    .pushSpan(Truss.italicSpan())
                                    .append(other_vote_names.get(i))
                                    .popSpan()
                            ;
                            // Lines are joined by a newline only between entries, so no newline
                            // follows the last one.
                            if (i!=other_vote_names.size()-1)
                                t.append("\n");
                        }
                        confirmation = t.build();
                    }

                }
            } else {
                // No set accurate vote with a positive time, so no confirmation line.
                confirmation = null;
            }
        }
    }

    /**
     * Looks up each child view once when the holder is created, so binding does no findViewById
     * calls.
     */
    public static class CommentsCardViewHolder extends RecyclerView.ViewHolder {


        private final View mRowView;
        private final ImageView mCardThumbnailImageView;
        private final EditText mCardEditText;
        private final AutofitTextView mCommentFooter2;
        private final AutofitTextView mCommentFooter1;
        private final View mCardsAccurateInaccurate;
        private final View mOverflow;
        private final View mCardAccurate;
        private final View mCardInaccurate;

        public CommentsCardViewHolder(View v) {
            super(v);
            mRowView = v;

            mCardThumbnailImageView = (ImageView) v.findViewById(
                    R.id.card_thumbnail_image);

            mCardEditText = (EditText) v.findViewById(
                    R.id.card_edit_text);

            mCommentFooter2 = (AutofitTextView) v.findViewById(
                    R.id.comment_footer_2);

            mCommentFooter1 = (AutofitTextView) v.findViewById(
                    R.id.comment_footer_1);

            mCardsAccurateInaccurate = v.findViewById(
                    R.id.cards_accurate_inaccurate);

            mOverflow = v.findViewById(
                    R.id.card_header_button_overflow);
            mCardAccurate = v.findViewById(
                    R.id.card_accurate);
            mCardInaccurate = v.findViewById(
                    R.id.card_inaccurate);

        }


        View getRowView() {
            return mRowView;
        }

        ImageView getCardThumbnailImageView() {
            return mCardThumbnailImageView;
        }

        public EditText getCardEditText() {
            return mCardEditText;
        }

        AutofitTextView getCommentFooter2() {
            return mCommentFooter2;
        }

        AutofitTextView getCommentFooter1() {
            return mCommentFooter1;
        }

        View getCardsAccurateInaccurate() {
            return mCardsAccurateInaccurate;
        }

        View getOverflow() {
            return mOverflow;
        }

        View getCardAccurate() {
            return mCardAccurate;
        }

        View getCardInaccurate() {
            return mCardInaccurate;
        }
    }

    /**
     * Backing list in display order; adapter positions index it directly. It holds both cards read
     * from cursors and local unsaved cards.
     */
    private List<CommentCursorCard> mInternalCommentsCursorCardList = new ArrayList<>();

    /**
     * Merges a new query result into the list in place so that cards being edited keep their text
     * field and state. The first pass updates or drops existing cards, the second appends rows not
     * yet in the list, and then the list is sorted and redrawn. The cursor is closed here, so the
     * caller must not use it afterwards; a null cursor removes every stored card and keeps only
     * local ones.
     */
    public void processNewCursor(Cursor newCursor) {
        // merge changes from newCursor into mInternalCommentsCursorCardList, maintaining connection between views and data

        // iterate the existing list in reverse so removals don't shift the items still to be visited
        for (int i_old = mInternalCommentsCursorCardList.size() - 1; i_old >= 0; --i_old) {
            CommentCursorCard oldCard = mInternalCommentsCursorCardList.get(i_old);
            boolean seenInNewCursor = false;
            long newCardId;
            // Each old card is looked up by a linear scan of the cursor, which moves the cursor's
            // position.
            if (newCursor != null) {
                for (int i_newCur = 0; i_newCur < newCursor.getCount(); ++i_newCur) {
                    newCursor.moveToPosition(i_newCur);
                    newCardId = newCursor.getInt(newCursor.getColumnIndexOrThrow("_id"));
                    // comment_id is a Long, so the null check must come before it is unboxed for
                    // the numeric comparison.
                    if (oldCard.comment_id != null && oldCard.comment_id == newCardId) {
                        seenInNewCursor = true;
                        CommentCursorCard newCard = getCommentCardFromCursor(newCursor);
                        // A matched card is replaced by a new object built from the cursor row,
                        // unless it is being edited: that card keeps its edit mode, text field and
                        // unsaved changes.
                        if (!oldCard.editable) {
                            mInternalCommentsCursorCardList.set(i_old, newCard);
                        }
                        break;

                    }
                }
            }
            // Cards that are missing from the new cursor are removed only if they came from a
            // cursor. New local cards, such as a report still being written, are kept.
            if (!seenInNewCursor && oldCard.fromCursor) {
                mInternalCommentsCursorCardList.remove(i_old);
            }
        }

        // just do a linear search over the internal list for each potentially new item in new cursor.... we'll sort later
        if (newCursor != null) {
            // Second pass: any row whose _id matches no card in the list is added as a read-only
            // card. Insertion order does not matter because reSort runs afterwards.
            for (int i_newCur = 0; i_newCur < newCursor.getCount(); ++i_newCur) {
                newCursor.moveToPosition(i_newCur);
                long newCardId;
                newCardId = newCursor.getInt(newCursor.getColumnIndexOrThrow("_id"));
                boolean seenInOldList = false;
                for (int i_old=0; i_old < mInternalCommentsCursorCardList.size(); ++i_old) {
                    CommentCursorCard oldCard = mInternalCommentsCursorCardList.get(i_old);
                    if (oldCard.comment_id!=null && oldCard.comment_id == newCardId) {
                            seenInOldList = true;
                            break;

                    }
                }
                if (!seenInOldList) {
                    CommentCursorCard newCard = getCommentCardFromCursor(newCursor);
                    newCard.editable = false;
                    mInternalCommentsCursorCardList.add(newCard);
                }
            }
        }

        if (newCursor!=null) {
            newCursor.close();
        }

        // Sorting before the notify means positions, including that of a card being edited, can
        // change on every new cursor.
        reSort();
        notifyDataSetChanged();

    }

    /**
     * v is the clickable confirmation text, and its parent is expected to be the row carrying the
     * card tag. The user's confirm vote is the last accurate vote in card.myVotes. The popup lets
     * the user change that vote's date or remove it. It is pinned to the top-left of the window,
     * 16 dp from the left edge and level with v's top on screen.
     */
    public void showConfirmDialog(View v) {
        final View rowView = (View) v.getParent();
        final CommentCursorCard card = (CommentCursorCard) rowView.getTag(R.id.COMMENT_CONTENT_TAG);


        Vote confirm = null;
        for (Vote vote : card.myVotes) {
            if (vote.getVote_type() == VoteType.VOTE_ACCURATE)
                confirm = vote;
        }

        final Vote finalConfirm = confirm;
        final long target_id = (card.target_id);
        final long comment_id = card.comment_id;
        final long comment_version = card.comment_version;
        final LayoutInflater inflater = (LayoutInflater) MyApplication.
                getInstance().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.confirm_popup_dialog, null);

        final Dialog dialog = new Dialog(mActivityContext, R.style.DialogAnimated);
        TextView tv_title = (TextView) popupView.findViewById(R.id.tv_title);
        tv_title.setText("You confirm this was accurate as of " + Strings.prettyDate(finalConfirm.getTimestamp()));
        View edit = popupView.findViewById(R.id.action_confirm_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The picker opens on the vote's current date and cannot go past today. Any
                // earlier picker with the same fragment tag is removed in the same transaction
                // before the new one is shown.
                Calendar now = Calendar.getInstance();
                if (finalConfirm != null)
                    now.setTimeInMillis(finalConfirm.getTimestamp());
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                // Calendar.set(year, month, day) keeps the current time of day, so
                                // the stored time is the picked date at this moment's hour, minute
                                // and second.
                                c.set(year, monthOfYear, dayOfMonth);
                                long tm = c.getTimeInMillis();
                                handleConfirmEditDate(target_id, comment_id, comment_version, dialog, card, tm);
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                FragmentManager fm = mActivityContext.getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("Datepickerdialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                dpd.vibrate(false);
                dpd.setMaxDate(Calendar.getInstance());
                dpd.show(ft, "Datepickerdialog");

            }
        });

        View delete = popupView.findViewById(R.id.action_confirm_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a confirm is sent as a vote with its value switched off.
                handleConfirmDelete(target_id, comment_id, comment_version, dialog, card);
            }
        });

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(popupView, params);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        // MainActivity.sDensity scales 16 dp to pixels for the horizontal offset.
        wlp.x = (int) (MainActivity.sDensity * 16);
        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        wlp.y = loc[1];
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        dialog.show();
    }

    /**
     * v is the row view itself, which carries the card tag set during binding. The popup offers
     * edit and delete only to the card's owner or to users with the matching edit-any or
     * delete-any privilege, while confirm is always shown. It is positioned like the confirm
     * popup, level with the row's top on screen.
     */
    public void
    showCommentDialog(View v) {

        final CommentCursorCard card = (CommentCursorCard) v.getTag(R.id.COMMENT_CONTENT_TAG);
        final long target_id = (card.target_id);
        final long comment_id = card.comment_id;
        final long comment_version = card.comment_version;

        boolean allowDelete = false;
        boolean allowEdit = false;
        // The owner check compares the card's owner with the signed-in user's id from preferences,
        // falling back to the default id when none is stored.
        if (card.owner_id == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID) || PrivilegeManager.getInstance().allowDeleteAnyComment()) {
            allowDelete = true;
        }
        if (card.owner_id == SP.getDef().getLong("id", Constants.DEFAULT_ME_ID) || PrivilegeManager.getInstance().allowEditAnyComment()) {
            allowEdit = true;

        }


        final LayoutInflater inflater = (LayoutInflater) MyApplication.
                getInstance().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.comment_popup_dialog, null);

        final Dialog dialog = new Dialog(mActivityContext, R.style.DialogAnimated);
        View edit = popupView.findViewById(R.id.action_comment_edit);
        edit.setVisibility(allowEdit ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEdit(target_id, comment_id, dialog, card);
            }
        });

        View delete = popupView.findViewById(R.id.action_comment_delete);
        delete.setVisibility(allowDelete ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDelete(target_id, comment_id, dialog);
            }
        });

        View confirm = popupView.findViewById(R.id.action_comment_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleConfirm(
                        (target_id),
                        comment_id,
                        comment_version,
                        dialog, card);
            }
        });

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(popupView, params);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = (int) (MainActivity.sDensity * 16);

        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        wlp.y = loc[1];
        wlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wlp);

        dialog.show();
    }

    /**
     * Same gating as the other actions. Once allowed, the card enters edit mode, the list rebinds
     * so the card shows its editable field, the popup closes and EDITING_REPORT is recorded. The
     * same four steps run after a successful login.
     */
    private void handleEdit(final long target_id, final long comment_id, final Dialog dialog, final CommentCursorCard card) {
        if (Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            return;
        } else if (!Utils.isUserLoggedIn()) {
            LocalLoginDialog.showLoginDialog(
                    mActivityContext,
                    "You need to be signed in to edit field reports...",
                    new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {
                            card.editable = true;
                            notifyDataSetChanged();
                            dialog.dismiss();
                            SP.getDef().edit().putInt(mEditHandlingFragment.getSPEditState(), EditState.EDITING_REPORT).apply();
                        }
                    });
        } else {
            card.editable = true;
            notifyDataSetChanged();
            dialog.dismiss();
            SP.getDef().edit().putInt(mEditHandlingFragment.getSPEditState(), EditState.EDITING_REPORT).apply();
        }
    }

    /**
     * Deletion runs as a background task on the user-input database writer group, and the popup is
     * dismissed right away without waiting for it. On success the fragment's active-version key is
     * set to 0, its is-last-version flag is set to true, and its loader is restarted.
     */
    private void handleDelete(final long target_id, final long comment_id, final Dialog dialog) {
        if (Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            return;
        } else if (!Utils.isUserLoggedIn()) {
            LocalLoginDialog.showLoginDialog(
                    mActivityContext,
                    "You need to be signed in to delete field reports...",
                    new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {

                            DeleteResourceTask deleteResourceTask = new DeleteResourceTask(target_id, comment_id,
                                    new SuccessCallback() {
                                        @Override
                                        public void onSuccess() {
                                            SP.getDef().edit()
                                                    .putLong(mEditHandlingFragment.getSPActiveVersion(), 0)
                                                    .putBoolean(mEditHandlingFragment.getSPActiveIsLastVersion(), true).apply();
                                            mEditHandlingFragment.restartLoader();
                                        }
                                    }, null);
                            deleteResourceTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
                            dialog.dismiss();

                        }
                    });
        } else {
            DeleteResourceTask deleteResourceTask = new DeleteResourceTask(target_id, comment_id,
                    new SuccessCallback() {
                        @Override
                        public void onSuccess() {
                            SP.getDef().edit()
                                    .putLong(mEditHandlingFragment.getSPActiveVersion(), 0)
                                    .putBoolean(mEditHandlingFragment.getSPActiveIsLastVersion(), true).apply();
                            mEditHandlingFragment.restartLoader();
                        }
                    }, null);
            deleteResourceTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
            dialog.dismiss();
        }
    }

    /**
     * Records a new confirm vote at the current time (on, and marked as new). The dialog may be
     * null, as when called from the card's accurate button, so dismissal is guarded.
     */
    public void handleConfirm(final long target_id, final long comment_id, final long comment_version, final Dialog dialog, final CommentCursorCard card) {

        if (Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            return;
        } else if (!Utils.isUserLoggedIn()) {
            LocalLoginDialog.showLoginDialog(
                    mActivityContext,
                    "You need to be signed in to confirm field reports...",

                    new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {

                            saveConfirm(
                                    target_id,
                                    comment_id,
                                    comment_version,
                                    card, true,
                                    System.currentTimeMillis(),
                                    true
                            );
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
        } else {


            saveConfirm(
                    target_id,
                    comment_id,
                    comment_version,
                    card, true,
                    System.currentTimeMillis(),
                    true
            );
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Every vote change goes through one task for the accurate vote type, run on the same writer
     * thread group as deletes. The flags combine as: new confirm (on, now, new), removal (off,
     * now, not new), change of date (on, picked time, not new). The adapter passes itself to the
     * task.
     */
    private void saveConfirm(long target_id, long resourceId, long resourceVersion, CommentCursorCard card, boolean onOff, long tm, boolean isNewConfirmNotEdit) {

        SaveConfirmTask saveConfirmTask = new SaveConfirmTask(VoteType.VOTE_ACCURATE,
                resourceId,
                resourceVersion,
                card,
                onOff,
                tm,
                isNewConfirmNotEdit, this
        );
        saveConfirmTask.executeOnThreadGroup(com.taldatra.app.util.ThreadGroup.USERINPUT_DB_WRITER);
    }


    /**
     * Removal: the vote is sent switched off, with the current time and not marked as new.
     */
    public void handleConfirmDelete(final long target_id, final long comment_id, final long comment_version, final Dialog dialog, final CommentCursorCard card) {
        if (Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            return;
        } else if (!Utils.isUserLoggedIn()) {
            LocalLoginDialog.showLoginDialog(
                    mActivityContext,
                    "You need to be signed in to delete confirms...",

                    new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {
                            saveConfirm(
                                    target_id,
                                    comment_id,
                                    comment_version,
                                    card, false,
                                    System.currentTimeMillis(),
                                    false
                            );
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    }
            );
        } else {
            saveConfirm(
                    target_id, comment_id, comment_version, card, false,
                    System.currentTimeMillis(),
                    false
            );
            if (dialog != null)
                dialog.dismiss();
        }
    }


    /**
     * Date change: the vote stays on with the picked time and is not marked as new.
     */
    public void handleConfirmEditDate(final long target_id, final long comment_id, final long comment_version, final Dialog dialog, final CommentCursorCard card, final long tm) {
        if (Utils.initialSyncNotCompleteWhileAttemptingEdit()) {
            return;
        } else if (!Utils.isUserLoggedIn()) {
            LocalLoginDialog.showLoginDialog(
                    mActivityContext,
                    "You need to be signed in to edit confirms...",

                    new LoginSuccessCallback() {
                        @Override
                        public void loginSuccess() {
                            saveConfirm(
                                    target_id,
                                    comment_id,
                                    comment_version,
                                    card,
                                    true,
                                    tm,
                                    false
                            );
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    }
            );
        } else {
            saveConfirm(
                    target_id,
                    comment_id,
                    comment_version,
                    card,
                    true,
                    tm,
                    false
            );
            if (dialog != null)
                dialog.dismiss();
        }
    }


    /**
     * Saves the first card in edit mode. Empty text discards the report, failed validation keeps
     * the card in edit mode, and otherwise the text, date and reporter name are packed into a
     * Resource and passed to the page's saveComment. The edit-state preference is reset by onEvent
     * once the save succeeds, not here.
     */
    public void saveActiveComment() {
        final CommentCursorCard card;

        CommentCursorCard active_card = null;
        for (int i = 0; i < mInternalCommentsCursorCardList.size(); ++i) {
            if (mInternalCommentsCursorCardList.get(i).editable) {
                active_card = mInternalCommentsCursorCardList.get(i);
                break;
            }
        }
        card=active_card;
        if (card == null)
            return;

        final long comment_id = card.comment_id;

        EditText active_edit_text = card.edit_text;
        // A card that was never bound has no field to read from, so nothing is saved.
        if (active_edit_text==null)
            return;

        card.text =
                active_edit_text.getText().toString().trim();
        // editable is cleared before validation; a card that fails validation gets it back below,
        // keeping the text the user typed.
        card.editable = false;
        // Empty after trimming: a new local card is removed and the edit state is reset to
        // NOT_EDITING. A stored card only leaves edit mode, with its text now empty until the next
        // cursor replaces it.
        if (card.text.length() == 0) {
            EventBus.getDefault().post(new EventCrouton("Report discarded...", Style.INFO));
            if (!card.fromCursor) {
                active_edit_text.clearFocus();
                mInternalCommentsCursorCardList.remove(card);
                SP.getDef().edit().putInt(mEditHandlingFragment.getSPEditState(), EditState.NOT_EDITING).apply();
            }

        } else {
            try {
                // Throws HAMPUserException when the text breaks the comment rules, which skips
                // everything up to the catch.
                Validator.validateComment(card.text.toString());
                EventBus.getDefault().post(new EventCrouton("Saving report...", Style.INFO));
                // Body, MD5 hash and size are all computed from the same byte array, so they match
                // each other.
                byte[] commentbyte = card.text.toString().getBytes();


                final Data data = new Data().
                        setBody(commentbyte).
                        setBodyHash(Utils.computeMD5(commentbyte)).
                        setSize(commentbyte.length);
                // The resource carries the card's id and version; for a new report these are the
                // proxy id and version 1 set when the card was made.
                final Resource res = new Resource().
                        setId(card.comment_id).
                        setVersion(card.comment_version).
                        setOwner_id(card.owner_id).
                        setMime("taldatra/comment").
                        setFull(data);
                // Each tag replaces an existing tag through overwriteTag once the resource has a
                // tag list; the first tag added creates the list. With a date and a name, the date
                // tag is added and the name tag then goes through overwriteTag.
                if (card.dateObserved != null) {
                    Tag tagDateObservedMillis = new Tag().
                            setK("date_observed").
                            setV(String.valueOf(card.dateObserved));
                    if (res.isSetTags()) {
                        TagUtils.overwriteTag(res.getTags(), tagDateObservedMillis);
                    } else {
                        res.addToTags(tagDateObservedMillis);
                    }
                }
                if (!TextUtils.isEmpty(card.reporterName)) {
                    Tag tagReporterName = new Tag().
                            setK("reporter_name").
                            setV(card.reporterName.toString().trim());
                    if (res.isSetTags()) {
                        TagUtils.overwriteTag(res.getTags(), tagReporterName);
                    } else {
                        res.addToTags(tagReporterName);
                    }
                }
                // The comment id is passed separately as well as inside the resource.
                mBottomSheetPageBase.saveComment(card.target_id, res, comment_id);
            } catch (HAMPUserException e) {
                // Nothing was saved: the card stays in edit mode and the user is told why.
                card.editable = true;
                EventBus.getDefault().post(new EventCrouton(e.getErrorCode() + " " + e.getParameter(), Style.ALERT));
                e.printStackTrace();
            }
        }
        // Rebinding applies the editable change made above, and also the removal when an empty new
        // card was discarded.
        notifyDataSetChanged();
    }

    /**
     * Cancels editing of the first editable card. A new local card is dropped from the list, and a
     * stored card returns to read-only mode. Rebinding sets the field from card.text, so typing
     * that was never copied into it is discarded.
     */
    public void revertActiveCard() {
        final CommentCursorCard card;

        CommentCursorCard active_card = null;
        for (int i = 0; i < mInternalCommentsCursorCardList.size(); ++i) {
            if (mInternalCommentsCursorCardList.get(i).editable) {
                active_card = mInternalCommentsCursorCardList.get(i);
                break;
            }
        }
        card=active_card;

        if (card == null)
            return;

        if (!card.fromCursor) {
            mInternalCommentsCursorCardList.remove(card);
            notifyDataSetChanged();
        } else {
            card.editable = false;
            notifyDataSetChanged();
        }

    }

    /**
     * Runs on the main thread after a save succeeds. It shows a thank-you snackbar, asks the API
     * to reload the target with its detail type, resorts and rebinds the list, and records
     * NOT_EDITING in preferences.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(EventSaveResourcesableSucceeded ev) {

        final long target_id = ev.getObject_id();
        @SuppressWarnings(
                "UnusedDeclaration") final
        long object_version = ev.getObject_version();
        final DetailTypeEnum type = ev.getObject_type();
        @SuppressWarnings(
                "UnusedDeclaration") final
        long comment_id = ev.getResource_id_out();
        MainActivity.getSnackbarHandler().showSnackBar("Thank you! Report saved.", target_id);
        ((MyAPI) mEditHandlingFragment.getApi()).
                requestReload(
                        target_id, type, true);
        // Sorting here puts the just-saved card in place at once, before the reload delivers fresh
        // rows.
        reSort();
        notifyDataSetChanged();
        SP.getDef().edit().putInt(mEditHandlingFragment.getSPEditState(), EditState.NOT_EDITING.convert()).apply();
    }


}
