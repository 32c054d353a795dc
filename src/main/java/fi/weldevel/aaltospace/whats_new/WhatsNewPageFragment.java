/*
 * One page of a what's-new tour whose content comes from a layout resource id. newInstance stores
 * that id in the arguments, and onCreateView inflates it and binds whichever navigation buttons
 * the page contains. onViewCreated forwards clicks to the hosting WhatsNewActivity's next, prev or
 * onTourFinished. Each resume reports the page to Analytics.
 */
package fi.weldevel.aaltospace.whats_new;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import fi.weldevel.aaltospace.Analytics;
import fi.weldevel.aaltospace.R;

public class WhatsNewPageFragment extends Fragment {

    @BindView(R.id.next_button) AppCompatButton nextButton;
    @BindView(R.id.prev_button) AppCompatButton prevButton;
    @BindView(R.id.button_done) AppCompatButton doneButton;

    private static final String LAYOUT = "LAYOUT";
    private static final String TAG = "fi.weldevel.aaltospace.whats_new.WhatsNewPageFragment";

    public WhatsNewPageFragment() {
        // Required empty public constructor
    }

    /**
     * The layout id goes into the arguments Bundle rather than a field so that it survives the
     * framework recreating the fragment through the empty constructor.
     */
    public static WhatsNewPageFragment newInstance(int layout) {
        Bundle args = new Bundle();
        args.putInt(LAYOUT, layout);
        WhatsNewPageFragment fragment = new WhatsNewPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments is non-null only when the fragment was created through newInstance, so that
        // is a precondition here.
        View view = inflater.inflate(getArguments().getInt(LAYOUT), container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A page may lack any of the three buttons, so only the ones its layout contains get
        // listeners. Each click casts the host to WhatsNewActivity, so the fragment must be hosted
        // there.
        if (doneButton != null) {
            doneButton.setOnClickListener((buttonView) -> {
                ((WhatsNewActivity) getActivity()).onTourFinished();
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener((buttonView) -> {
                ((WhatsNewActivity) getActivity()).next();
            });
        }
        if (prevButton != null) {
            prevButton.setOnClickListener((buttonView) -> {
                ((WhatsNewActivity) getActivity()).prev();
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, including a return to a page, so one page can be tracked more than
        // once.
        Analytics.from(getContext()).trackScreen(this);
    }
}
