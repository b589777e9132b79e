/*
 * Lets the user report another user or unmatch them by picking a reason, in a full-screen dialog
 * configured by the arguments from newInstance. The isReport flag picks the titles, the reason
 * list cached on LoadingActivity, and whether reportUser or unmatchUser is called on the host,
 * which therefore must be a LoadingActivity. Each cached Reason becomes a tappable row. A row
 * whose text is "other" reveals a free-text input that is sent with the submit button, and any
 * other row sends its own text at once. A tap outside the content closes the dialog.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.chat.store.ChatDatabase;
import app.common.ImageLoaderHelper;
import app.model.Reason;

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.activities.LoadingActivity;
import com.obnozo.wanasa.customs.CustomEditText;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Dialog for reporting or unmatching a user with a reason
 */
public class ReportUserDialog extends DialogFragment {
    private static final String ARG_ROOM_NAME= "room_name_arg";
    private static final String ARG_USER_ID= "user_id_arg";
    private static final String ARG_FIRSTNAME= "firstname_arg";
    private static final String ARG_IS_REPORT= "is_report_arg";

    CustomTextView submitButton,cancelButton,titleText,subtitleText;
    LinearLayout reasonsContainer;
    ScrollView reasonsScroll;
    ImageView otherIcon;
    CustomTextView otherText;
    View separator;
    CustomEditText otherReasonInput;
    ImageLoader imageLoader;
    DisplayImageOptions imageOptions;

    String roomName,firstName,userId;
    /**
     * True for a report and false for an unmatch.
     */
    boolean isReport;

    /**
     * The strings are stored through putSerializable; onCreate reads them with getString, which
     * works because the stored objects are Strings.
     */
    public static ReportUserDialog newInstance(String roomName, String userId, String firstName,boolean isReport) {
        ReportUserDialog fragment = new ReportUserDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ROOM_NAME, roomName);
        args.putSerializable(ARG_USER_ID, userId);
        args.putSerializable(ARG_FIRSTNAME, firstName);
        args.putBoolean(ARG_IS_REPORT, isReport);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing flag defaults to report mode, and missing strings become "".
            isReport = getArguments().getBoolean(ARG_IS_REPORT,true);
            roomName = getArguments().getString(ARG_ROOM_NAME,"");
            userId = getArguments().getString(ARG_USER_ID,"");
            firstName = getArguments().getString(ARG_FIRSTNAME,"");
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Unlike the other dialogs in this package, this one stays cancelable, so back press can
        // close it.
        Dialog dialog = new Dialog(getActivity());
        try {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
        catch(Exception e){
            GlobalFunctions.printException(e);
        }
        return dialog;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.fragment_report_user_dialog,
                container, false);

        imageLoader= ImageLoaderHelper.getImageLoader(getActivity());
        imageOptions=ImageLoaderHelper.createDisplayOptions(0);

        // The root fills the screen around the content, so a tap that lands outside the content
        // closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Swallow clicks on the content so they don't dismiss the dialog
        view.findViewById(R.id.llReportUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });



        titleText=(CustomTextView)view.findViewById(R.id.tvReportTitle);
        subtitleText=(CustomTextView)view.findViewById(R.id.tvReportSubTitle);

        // Report mode puts the first name into the subtitle; unmatch mode uses fixed strings.
        if(isReport) {
            titleText.setText(getString(R.string.report));
            subtitleText.setText(String.format(getString(R.string.we_wont_tell_user), firstName));
        }else
        {
            titleText.setText(R.string.are_you_sure);
            subtitleText.setText(R.string.tell_us_why);
        }

        otherIcon=(ImageView)view.findViewById(R.id.ivOther);
        otherText=(CustomTextView)view.findViewById(R.id.tvOther);
        otherReasonInput=(CustomEditText) view.findViewById(R.id.etOtherReason);
        cancelButton=(CustomTextView) view.findViewById(R.id.tvDiagCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        separator=view.findViewById(R.id.sepReportUser);

        submitButton=(CustomTextView) view.findViewById(R.id.tvSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // This input is only visible after the "other" row has been tapped; trimming
                    // means that spaces alone count as empty.
                    String reason=otherReasonInput.getText().toString().trim();
                    // Empty input keeps the dialog open and asks for a reason through the app's
                    // info-message broadcast.
                    if(reason.isEmpty()){

                        getActivity().sendBroadcast(new Intent("show_info_msg_broadcast")
                                .putExtra("msg_bundle",getString(R.string.reason_required_msg)));

                    }
                    else {

                        // The host must be a LoadingActivity: otherwise the cast throws, the error
                        // is only logged and the dialog stays open. This path does not delete the
                        // room's stored messages, which a row tap in unmatch mode does.
                        if(isReport)
                            ((LoadingActivity) getActivity()).reportUser(userId, reason);
                        else
                            ((LoadingActivity) getActivity()).unmatchUser(userId,roomName, reason);

                        dismiss();
                    }
                }
                catch(Exception e){
                    GlobalFunctions.printException(e);

                }
            }
        });
        reasonsContainer=(LinearLayout) view.findViewById(R.id.llReasons);
        reasonsScroll=(ScrollView)view.findViewById(R.id.svReasons);

        // Reports list cachedReportReasons, and unmatching lists cachedUnmatchReasons. If the list
        // is null or empty, no reason rows are added.
        ArrayList<Reason> reasons;
        // Both lists are static fields on LoadingActivity, so their contents have to be loaded
        // before the dialog opens.
        if(isReport)
            reasons=LoadingActivity.cachedReportReasons;
        else
            reasons=LoadingActivity.cachedUnmatchReasons;

        if(reasons!=null&&!reasons.isEmpty()) {
            for (Reason item : reasons) {
                // Inflated without a parent and attached to the container by addView at the end of
                // the loop.
                View reasonView = inflater.inflate(R.layout.reason_item,null,false);
                ImageView reasonIcon=(ImageView)reasonView.findViewById(R.id.ivReason);
                TextView reasonText=(CustomTextView)reasonView.findViewById(R.id.tvReason);

                imageLoader.displayImage(item.getImage(),reasonIcon,imageOptions);
                reasonText.setText(item.getText());
                // The tag carries the Reason, which the click handler reads back.
                reasonView.setTag(item);
                reasonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{

                            Reason item=(Reason) view.getTag();
                            // The text is lowercased before the match, so "Other" also switches
                            // the dialog into free-text mode: the list is hidden, and the chosen
                            // reason's icon and label appear with the separator, input and submit
                            // button.
                            if(item.getText().toLowerCase().equals("other")){
                                imageLoader.displayImage(item.getImage(),otherIcon,imageOptions);
                                otherIcon.setVisibility(View.VISIBLE);
                                otherText.setVisibility(View.VISIBLE);
                                separator.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                                reasonsScroll.setVisibility(View.GONE);
                                otherReasonInput.setVisibility(View.VISIBLE);
                            }
                            else {

                                // Any other row sends its own text straight away. In unmatch mode,
                                // the room's stored chat messages are then deleted through
                                // ChatDatabase before the dialog closes.
                                if(isReport)
                                    ((LoadingActivity) getActivity()).reportUser(userId, item.getText());
                                else
                                {
                                    ((LoadingActivity) getActivity()).unmatchUser(userId,roomName, item.getText());
                                    ChatDatabase.deleteChatroomMessages(roomName);
                                }
                                dismiss();
                            }
                        }
                        catch (Exception ex){
                            GlobalFunctions.printException(ex);

                        }
                    }
                });

                // Rows are added in list order.
                reasonsContainer.addView(reasonView);
            }
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        try {
            Window window = getDialog().getWindow();
            if (window != null) {
                // Alpha 220 of 255 is black at about 86% opacity; dimAmount 0 keeps the system dim
                // from stacking on top of it.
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

}
