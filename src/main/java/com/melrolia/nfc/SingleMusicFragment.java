package com.melrolia.nfc;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melrolia.filemanager.util.LogTool;
import com.nbc.filemanager.R;

/**
 * Built with a packed album/track key from the pager adapter and kept in the arguments, from which
 * a fragment the system recreates with the no-argument constructor reads it back.
 */
@SuppressLint("ValidFragment")
public class SingleMusicFragment extends Fragment {
    private long mId;

    public SingleMusicFragment() {
    }
    public SingleMusicFragment(long id) {
        mId = id;
        Bundle args = new Bundle();
        args.putLong("id", id);
        setArguments(args);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.single_music_fragment, container, false);
        // Must be hosted by SingleMusicActivity, whose loader draws the image for mId.
        ImageView iv = (ImageView)view.findViewById(R.id.single_music);
        mId = getArguments().getLong("id");
        ((SingleMusicActivity)getActivity()).getLoader().loadImage(iv, mId);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogTool.d("SingleMusicFragment", "SingleMusicFragment::onConfigurationChanged");
    }
}
