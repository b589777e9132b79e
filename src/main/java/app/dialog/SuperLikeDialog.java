/*
 * Tells the user they have run out of super likes and shows how long until the next one, by
 * reusing the message-action layout with an upgrade button and a "wait" button. newInstance stores
 * the user and two timestamp strings, and onCreateView turns the gap between those times into a
 * rounded count of hours or minutes with plural wording. Premium users see only the wait button.
 * Either button closes the dialog and sends an "undo_super_like_broadcast" carrying the user.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.AppPreferences;
import app.model.User;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.PremiumOffersActivity;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

import java.util.Date;

/**
 * Dialog shown when the user has run out of super likes
 */
public class SuperLikeDialog extends DialogFragment {
    private static final String ARG_USER = "user_arg";
    private static final String ARG_CURRENT_TIME= "current_time_arg";
    private static final String ARG_NEXT_SUPER_LIKE_DATE= "next_super_like_date_arg";

    CustomTextView upgradeButton,cancelButton,titleText,messageText;
    /**
     * Supplies the UI language and the premium flag used in onCreateView.
     */
    AppPreferences session;
    String currentTime,nextSuperLikeDate;
    /**
     * Sent back in the undo broadcast; an empty User replaces a missing one.
     */
    User user;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentTime = getArguments().getString(ARG_CURRENT_TIME,"");
            nextSuperLikeDate = getArguments().getString(ARG_NEXT_SUPER_LIKE_DATE,"");
            user=(User) getArguments().getSerializable(ARG_USER);
            if(user==null)
                user=new User();
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity());
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Back press and outside taps are off, so the two buttons are the only exits, and both
            // send the undo broadcast.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
        catch(Exception e){
            GlobalFunctions.printException(e);
        }
        return dialog;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the message dialog layout: the confirm slot becomes the upgrade button and the
        // cancel slot shows the wait time.
        View view= inflater.inflate(R.layout.fragment_message_action_dialog,
                container, false);
        setCancelable(false);

        session=AppPreferences.getInstance(getActivity());


        titleText=(CustomTextView)view.findViewById(R.id.tvDiagTitle);
        messageText=(CustomTextView)view.findViewById(R.id.tvDiagSubTitle);
        cancelButton=(CustomTextView) view.findViewById(R.id.tvDiagCancel);
        upgradeButton=(CustomTextView) view.findViewById(R.id.tvDiagConfirm);

        titleText.setText(R.string.oops);

        String superLike=getString(R.string.super_likes);
        String looks=getString(R.string.looks_like_you_ran_out_of_superlikes);
        GlobalFunctions.setTextViewSpanColor(messageText,looks,superLike, Color.parseColor("#3D9AD9"));
        upgradeButton.setText(R.string.upgrade_profile);

        // Both strings must match this pattern, which has milliseconds and a literal Z.
        Date currentDate=GlobalFunctions.convertStringToDate(currentTime,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date nextDate=GlobalFunctions.convertStringToDate(nextSuperLikeDate,"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        long current=currentDate.getTime(),next=nextDate.getTime();

        int hours= (int) GlobalFunctions.getHourDifference(current,next);
        // minutes is the total minute gap less the hours already counted; trace: an hour gap of 2
        // and a minute gap of 160 give minutes 40, so hours rounds up to 3.
        int minutes= (int) GlobalFunctions.getMinuteDifference(current,next)-hours*60;

        // Half an hour or more rounds up, so a gap of 0 hours and 45 minutes is shown as 1 hour;
        // the minutes wording is only used when fewer than 30 minutes are left.
        if(minutes>=30)
            hours++;

        String time="",word="";

        boolean arMode=session.getLanguage().equals("ar");

        // In Arabic the plural form for 1 and 2 already carries the number
        if(hours==0){
            // getQuantityString picks the plural form for the count, and formatting with "" fills
            // any placeholder with nothing, so the number is added on its own below.
            word= getResources().getQuantityString(R.plurals.mins,minutes);
            word=String.format(word,"");
            // Outside Arabic, 20 minutes gives the wait text, a space, "20", a space and the
            // plural word.
            time=getString(R.string.wait)+" "+(arMode&&minutes<3?word:minutes+" "+word);
        }
        else {
            word=getResources().getQuantityString(R.plurals.hours,hours);
            word=String.format(word,"");
            time=getString(R.string.wait)+" "+(arMode&&hours<3?word:hours+" "+word);
        }

        cancelButton.setText(time);

        // Premium users get only the wait button.
        if(session.isPremium())
        {
            upgradeButton.setVisibility(View.GONE);

        }
        else {
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();

                    Intent intent = new Intent(getActivity(), PremiumOffersActivity.class);
                    startActivity(intent);
                    // Opening the offers screen also sends the undo broadcast, as the wait button
                    // does.
                    undoSuperLike();

                }
            });
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                undoSuperLike();
            }
        });


        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0f;
                window.setAttributes(params);
            }
        }
        catch(Exception e){
            GlobalFunctions.printException(e);
        }
    }

    public static SuperLikeDialog newInstance(User user, String currentTime,String nextSuperLikeDate) {
        SuperLikeDialog fragment = new SuperLikeDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_USER, user);
        args.putString(ARG_CURRENT_TIME, currentTime);
        args.putString(ARG_NEXT_SUPER_LIKE_DATE, nextSuperLikeDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends "undo_super_like_broadcast" with the user under "user_bundle"; if the activity is null
     * the call throws inside the try and the error is only logged.
     */
    private void undoSuperLike(){

        try{

            Intent intent = new Intent("undo_super_like_broadcast");
            intent.putExtra("user_bundle", user);
            getActivity().sendBroadcast(intent);
        }
        catch(Exception e) {
            GlobalFunctions.printException(e);
        }
    }

}
