/*
 * Shows only the dornetor_progress layout; it has no state or logic of its own.
 */
package com.dornetor.sdk.mof.fragment.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dornetor.sdk.mof.R;

public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dornetor_progress, container, false);
    }
}
