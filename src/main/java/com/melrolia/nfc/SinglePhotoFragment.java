package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nbc.filemanager.R;

/**
 * Takes the image id from the adapter. The no-argument constructor leaves mId at 0.
 */
@SuppressLint("ValidFragment")
public class SinglePhotoFragment extends Fragment {

    private long mId;
    public SinglePhotoFragment() {

    }

    public SinglePhotoFragment(long id) {
        mId = id;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_photo_fragment, container, false);
        // Must be hosted by SinglePhotoActivity, whose loader fills the view for mId.
        ImageView iv = (ImageView)view.findViewById(R.id.single_photo);
        ((SinglePhotoActivity)getActivity()).getLoader().loadImage(iv, mId);
        return view;
    }
}
