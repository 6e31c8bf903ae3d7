/*
 * Shows a login form prefilled from the saved Session credentials. When the fragment is shown
 * again, it moves focus to the first field still to be filled, and it displays any error text its
 * caller passes in.
 */
package tv.iptv.stb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.iptv.model2.Session;

import ott.iptv_gen2.stb.R;

public class LoginFragment extends Fragment {
	
    EditText loginField;
    EditText passwordField;
    TextView errorView;

	/**
	 * The fields are assigned here, so onHiddenChanged and showError need this to have run first.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.iptv_stb_login_fragment, container, false);
        loginField = (EditText) fragmentView.findViewById(R.id.loginEdit);
        loginField.setText(Session.getSavedLogin());
        passwordField = (EditText) fragmentView.findViewById(R.id.passwordEdit); 
        passwordField.setText(Session.getSavedPassword());
        errorView = (TextView) fragmentView.findViewById(R.id.loginErrorMessage);
        // Clears any error left from a previous view each time the view is created.
        errorView.setText("");
        return fragmentView;
	}
	
	@Override
    public void onHiddenChanged(boolean hidden) {
        // If the login field already has text, the password field gets focus; otherwise the login
        // field does. A saved login therefore sends focus straight to the password field.
        if (!hidden) {
        	EditText firstEdit = loginField;
        	if (!firstEdit.getText().toString().isEmpty())
        		firstEdit = passwordField;
            firstEdit.requestFocus();
        }
    }
	
	public void showError(final String errorText)
	{
		errorView.setText(errorText);
	}

}
