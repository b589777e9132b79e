/*
 * Shows a full-screen, non-cancelable dialog with a title, a message and up to two buttons, whose
 * texts come from the fragment arguments written by newInstance. onCreate copies those arguments
 * into fields, and onCreateView puts them into the inflated views and wires the buttons. Each
 * button dismisses the dialog and then calls the matching method on the ActionListener set through
 * setActionListener, if one is set. onCreateDialog and onStart together style the window as a
 * dark, see-through overlay.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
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

import com.obnozo.wanasa.R;
import com.obnozo.wanasa.customs.CustomTextView;
import com.eurisko.corelib.utils.GlobalFunctions;

/**
 * Dialog with a title, a message and confirm/cancel actions
 */
public class MessageActionDialog extends DialogFragment {
    /**
     * These keys link newInstance to onCreate; a value must be read back under the same key it was
     * stored under.
     */
    private static final String ARG_TITLE= "title_arg";
    private static final String ARG_MESSAGE= "msg_arg";
    private static final String ARG_CONFIRM= "confirm_arg";
    private static final String ARG_CANCEL= "cancel_arg";

    CustomTextView confirmView,cancelView,titleView,messageView;

    /**
     * Filled once in onCreate and only copied into the views in onCreateView, so the shown text
     * does not change afterwards.
     */
    String title,message,confirmText,cancelText;
    ActionListener listener;

    /**
     * Create instances through this factory: the texts go into the fragment arguments, which the
     * framework keeps when the fragment is recreated, unlike plain constructor fields.
     */
    public static MessageActionDialog newInstance(String title,String message,String confirm,String cancel) {
        MessageActionDialog fragment = new MessageActionDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CONFIRM, confirm);
        args.putString(ARG_CANCEL, cancel);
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
        // getString with a default returns "" for a missing or null value, so passing null for
        // cancel gives an empty string and hides the cancel button.
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE,"");
            message = getArguments().getString(ARG_MESSAGE,"");
            confirmText = getArguments().getString(ARG_CONFIRM,"");
            cancelText = getArguments().getString(ARG_CANCEL,"");
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = new Dialog(getActivity());
        try {
            // The no-title feature has to be requested before the dialog gets content, so it comes
            // first here.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Back press and outside taps are both turned off, so the two buttons are the only way
            // to close the dialog.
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

        View view= inflater.inflate(R.layout.fragment_message_action_dialog,
                container, false);
        // DialogFragment applies its own cancelable flag to the dialog, which would override the
        // one set in onCreateDialog, so the flag is also set here.
        setCancelable(false);


        titleView=view.findViewById(R.id.tvDiagTitle);
        messageView=view.findViewById(R.id.tvDiagSubTitle);
        cancelView=view.findViewById(R.id.tvDiagCancel);
        confirmView=view.findViewById(R.id.tvDiagConfirm);

        titleView.setText(title);
        messageView.setText(message);
        confirmView.setText(confirmText);
        cancelView.setText(cancelText);
        // Empty cancel text, e.g. from newInstance(t, m, "OK", ""), removes the cancel button and
        // leaves one action.
        if(cancelText.isEmpty()){
            cancelView.setVisibility(View.GONE);
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // The dialog is dismissed before the callback runs; an exception from either
                    // step is logged and swallowed.
                    dismiss();
                    // With no listener set, the button only closes the dialog.
                    if(listener!=null)
                        listener.onConfirm();
                }
                catch (Exception ex){
                    GlobalFunctions.printException(ex);

                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    dismiss();
                    if(listener!=null)
                        listener.onCancel();
                }
                catch (Exception ex){
                    GlobalFunctions.printException(ex);
                }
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
                // Alpha 220 of 255 is black at about 86% opacity over the whole screen; dimAmount
                // 0 stops the system dim from darkening it further.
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

    /**
     * Call this after newInstance; the listener lives only in this field and is not stored in the
     * arguments.
     */
    public void setActionListener(ActionListener listener){
        this.listener=listener;
    }



    /**
     * onConfirm follows a confirm click and onCancel a cancel click, each after the dialog is
     * dismissed.
     */
    public interface ActionListener{
        void onConfirm();
        void onCancel();

    }
}
