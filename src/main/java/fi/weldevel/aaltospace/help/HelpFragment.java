package fi.weldevel.aaltospace.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import fi.weldevel.aaltospace.R;
import fi.weldevel.aaltospace.SpaceApplication;

/**
 * The help tab: the help page from the base host, and the help line's number, which opens the
 * dialer when tapped.
 */
public class HelpFragment extends Fragment {

    @BindView(R.id.web_view)
    WebView webView;

    private Unbinder unbinder;

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpaceApplication.getAppComponent(requireContext()).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        unbinder = ButterKnife.bind(this, view);
        webView.loadUrl(getString(R.string.base_host) + "/aalto_help.html");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.aalto_apua_number)
    void onApuaClicked() {
        String number = ((TextView) requireView().findViewById(R.id.aalto_apua_number)).getText().toString();
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace(" ", ""))));
    }
}
