/*
 * Fragment that collects free text for a selected guide item and passes it to the camera screen.
 * The host has to call setSelectedWarning and setParent before the view is created.
 * onActivityCreated shows the item's Title as an HTML header and wires up the send button. On
 * send, non-empty text is written into the item's Message, and the item is serialised to JSON as
 * the selectedWarning extra. The fragment is then popped, and ScannerCamera is started through the
 * parent.
 */
package it.galraro.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import it.galraro.Container;
import it.galraro.R;
import it.galraro.ScannerCamera;
import it.galraro.engine.DataSecondLevel;

public class FreeText extends Fragment {
    private Context ctx;
    private Container parent;
    private TextView tv_intestation;
    private EditText et_text;
    private Button btn_send;

    private DataSecondLevel selectedWarning;
    public void setSelectedWarning(DataSecondLevel selectedWarning) {
        this.selectedWarning = selectedWarning;
    }
    public void setParent(Container parent){
        this.parent = parent;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.freetext, container, false);
        et_text = view.findViewById(R.id.et_freeText);
        btn_send = view.findViewById(R.id.btn_send);
        tv_intestation = view.findViewById(R.id.tv_intestazione);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Moves the cursor to the end of any text already in the field.
        et_text.setSelection(et_text.getText().length());

        tv_intestation.setText(Html.fromHtml(selectedWarning.Title));

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotification();
            }
        });

    }

    private void sendNotification(){
        // Empty input does nothing; text made only of spaces is not empty, so it is sent.
        if(!et_text.getText().toString().equals("")) {
            // Changes the shared item object itself, so anyone else holding it also sees the typed
            // text in Message.
            selectedWarning.Message = et_text.getText().toString();

            Intent intent = new Intent(getActivity(), ScannerCamera.class);
            Gson gson = new Gson();
            String jsonWarningObj = gson.toJson(selectedWarning);
            intent.putExtra("selectedWarning",jsonWarningObj);
            // Pops this fragment before starting the camera, so returning from it does not show
            // the text form again. Once popped the fragment is detached, so the camera is started
            // through parent.
            parent.popPreviusfragment();
            parent.startActivity(intent);
        }
    }
}
