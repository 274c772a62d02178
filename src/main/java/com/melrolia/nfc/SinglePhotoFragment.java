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
 * Takes the image id from the adapter and keeps it in the arguments, from which a fragment the
 * system recreates with the no-argument constructor reads it back.
 */
@SuppressLint("ValidFragment")
public class SinglePhotoFragment extends Fragment {

    private long mId;
    public SinglePhotoFragment() {

    }

    public SinglePhotoFragment(long id) {
        mId = id;
        Bundle args = new Bundle();
        args.putLong("id", id);
        setArguments(args);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_photo_fragment, container, false);
        // Must be hosted by SinglePhotoActivity, whose loader fills the view for mId.
        ImageView iv = (ImageView)view.findViewById(R.id.single_photo);
        mId = getArguments().getLong("id");
        ((SinglePhotoActivity)getActivity()).getLoader().loadImage(iv, mId);
        return view;
    }
}
