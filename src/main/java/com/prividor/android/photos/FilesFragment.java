package com.prividor.android.photos;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.prividor.android.R;
import com.prividor.android.conversation.keyboard.BaseKeyboardFragment;

/**
 * The file panel below the keyboard: its button opens the system file picker, whose answer goes
 * to the screen that holds the keyboard as request 35.
 */
public class FilesFragment extends BaseKeyboardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(getContext());
        button.setText(R.string.files_gallery_title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                getParentFragment().startActivityForResult(intent, 35);
            }
        });
        return button;
    }
}
