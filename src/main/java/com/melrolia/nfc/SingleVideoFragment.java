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
 * The no-argument constructor is used when the system recreates the fragment; mId then comes back
 * from the arguments the id constructor kept.
 */
@SuppressLint("ValidFragment")
public class SingleVideoFragment extends Fragment {
	
	private int mId;
	public SingleVideoFragment() {
	
	}
	
	public SingleVideoFragment(int id) {
		mId = id;
		Bundle args = new Bundle();
		args.putInt("id", id);
		setArguments(args);
	}

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(
                R.layout.single_video_fragment, container, false);
        ImageView imageView = (ImageView) root.findViewById(R.id.single_photo);
        mId = getArguments().getInt("id");
        ((SingleVideoActivity) getActivity()).getLoader().loadImage(imageView, mId);
        return root;
    }
}
