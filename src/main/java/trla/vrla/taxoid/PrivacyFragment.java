/*
 * A fragment that shows one fixed web page. onCreateView inflates the layout, keeps its WebView in
 * the public webView field and loads MyApplication.MOBAPP_PRIVACY_LINK into it. onAttach requires
 * the host to implement OnFragmentInteractionListener and to be a MainActivity, which it keeps in
 * parentAct. onDetach clears only the listener.
 */
package trla.vrla.taxoid;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the privacy policy page at MyApplication.MOBAPP_PRIVACY_LINK.
 */
public class PrivacyFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    public MainActivity parentAct;
    public WebView webView;

    public PrivacyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        // DrawerTest reads this field to check which URL was loaded.
        webView = (WebView) view.findViewById(R.id.webview_privacy);
        // links inside the page open here, not in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(MyApplication.MOBAPP_PRIVACY_LINK);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is wrapped so that a wrong host fails with a message naming the interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // This cast is not wrapped, so a host that implements the listener but is not a
        // MainActivity throws a plain ClassCastException here.
        parentAct = (MainActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // parentAct is not cleared and keeps pointing at the old activity after detach.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction_Privacy(String id, String title);
    }
}
