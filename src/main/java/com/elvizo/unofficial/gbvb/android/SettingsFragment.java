/*
 * Builds the settings screen from an XML resource and drives an account section that, after
 * onResume, holds a single preference matching the link state. Tapping link or link-failed opens a
 * code dialog whose value LoginAsyncTask trades for an API key in the background, then swaps in
 * the success or failure entry. Tapping unlink or link-succeeded clears the key. mShowing records
 * the displayed entry and is restored on resume. Some options are removed at creation depending on
 * billing, purchases and secondary storage.
 */
package com.elvizo.unofficial.gbvb.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.elvizo.unofficial.defusalkit.login.DKBoxeeLogin;
import com.elvizo.unofficial.gbvb.android.utils.DLCHelper;
import com.elvizo.unofficial.gbvb.android.utils.GBVBUtilities;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

public class SettingsFragment extends PreferenceFragment
{
	private Preference						mLink;
	private Preference						mLinking;
	private Preference						mLinkFailed;
	private Preference						mLinkSucceeded;
	private Preference						mUnlink;
	private Preference						mShowing;

	private PreferenceCategory				mCategory;

	private EditText						mLinkCode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mShowing across configuration changes, so a linking, failed
		// or succeeded state is not reset by onResume to plain link or unlink.
		setRetainInstance(true);
		addPreferencesFromResource(R.xml.settings);
		PreferenceScreen ps = getPreferenceScreen();

		mCategory = (PreferenceCategory) ps.findPreference(getString(R.string.pref_account_category_key));

		mLink = ps.findPreference(getString(R.string.pref_link_key));

		mLinking = ps.findPreference(getString(R.string.pref_linking_key));

		mLinkFailed = ps.findPreference(getString(R.string.pref_link_failed_key));

		mLinkSucceeded = ps.findPreference(getString(R.string.pref_link_succeeded_key));

		mUnlink = ps.findPreference(getString(R.string.pref_unlink_key));

		mLink.setOnPreferenceClickListener(new onLinkClickListener());

		// The failed entry shares the link listener, so tapping it retries with a new code.
		mLinkFailed.setOnPreferenceClickListener(new onLinkClickListener());

		mUnlink.setOnPreferenceClickListener(new onUnLinkClickListener());

		// The succeeded entry shares the unlink listener, so once linked, tapping it offers
		// unlinking.
		mLinkSucceeded.setOnPreferenceClickListener(new onUnLinkClickListener());

		IabHelper helper = new IabHelper(getActivity(), new DLCHelper().getBillingKey());
		boolean playStorePresent = IabHelper.isBillingAvailable(getActivity());
		// The helper is disposed right after the availability check; it is not kept for later use.
		helper.dispose();
		boolean dlcPurchased = DLCHelper.isAnythingPurchased(getActivity());

		// The hide-DLC option is removed only when billing is available and nothing has been
		// bought. With no billing, or with any purchase, it stays.
		if (playStorePresent && !dlcPurchased)
		{
			Preference p = ps.findPreference(getString(R.string.pref_hide_dlc_key));
			PreferenceCategory pc = (PreferenceCategory) ps.findPreference(getString(R.string.pref_app_category_key));
			if (p != null && pc != null)
			{
				pc.removePreference(p);
			}
		}

		ps.findPreference(getString(R.string.pref_dark_theme_key)).setOnPreferenceChangeListener(new onChangeThemeListener());

		try
		{
			// This call only probes for secondary storage and its return value is ignored. The
			// exception alone decides whether the external-storage option is removed.
			Environment2.getSecondaryExternalFilesDir(getActivity(), "files");
			ps.findPreference(getString(R.string.pref_use_external_storage_key)).setOnPreferenceChangeListener(new onChangeStorageListener());
		}
		catch (NoSecondaryStorageException e)
		{
			Preference p = ps.findPreference(getString(R.string.pref_use_external_storage_key));
			PreferenceCategory pc = (PreferenceCategory) ps.findPreference(getString(R.string.pref_app_category_key));
			if (p != null && pc != null)
			{
				pc.removePreference(p);
			}
		}
	}

	/**
	 * Clears the whole account category before adding p, so exactly one account entry is visible.
	 * It stores p so onResume can show it again.
	 */
	private void showPreference(final Preference p)
	{
		mCategory.removeAll();
		mShowing = p;
		mCategory.addPreference(p);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setTitle(R.string.title_settings);

		// A previously shown entry takes priority over the sign-in check, which only picks link or
		// unlink on first display.
		if (mShowing != null)
		{
			showPreference(mShowing);
		}
		else if (GBVBUtilities.isSignedIn())
		{
			showPreference(mUnlink);
		}
		else
		{
			showPreference(mLink);
		}
	}

	private class onLinkClickListener implements Preference.OnPreferenceClickListener
	{
		AlertDialog mDialog;

		public boolean onPreferenceClick(Preference preference)
		{
			// The field is replaced on each tap, and the positive-button handler reads whichever
			// EditText was created last.
			mLinkCode = new EditText(getActivity());
			mLinkCode.setHint(R.string.pref_linking_alert_hint);
			mLinkCode.setSingleLine(true);
			mLinkCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
			mLinkCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Any editor action, such as the Done key, acts like tapping the Link button.
					// mDialog is already assigned because the listener can only fire after the
					// dialog is shown.
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
			});
			mDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_linking_alert_title).setMessage(R.string.pref_linking_alert_message)
					.setView(mLinkCode).setPositiveButton(R.string.pref_linking_alert_link_button, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The raw text goes untrimmed to the task. An empty code is still
							// sent.
							new LoginAsyncTask().execute(mLinkCode.getText().toString());
						}
					}).setNegativeButton(R.string.dialog_cancel, null).show();

			return true;
		}
	}

	private class onUnLinkClickListener implements Preference.OnPreferenceClickListener
	{
		public boolean onPreferenceClick(Preference preference)
		{
			new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_unlinking_title).setMessage(R.string.pref_unlinking_message)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// A null key marks the user as signed out. The link entry replaces
							// whatever account entry was shown.
							GBVBUtilities.setUserApiKey(null);
							showPreference(mLink);
						}
					}).setNegativeButton(R.string.dialog_no, null).show();

			return true;
		}
	}

	private class onChangeThemeListener implements Preference.OnPreferenceChangeListener
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_theme_restart_title)
					.setMessage(R.string.pref_theme_restart_message).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							((GBVBApplication) getActivity().getApplication()).relaunchApp();
						}
					}).setNegativeButton(R.string.dialog_no, null).show();
			// Returning true lets the new theme value be saved even if the user declines the
			// restart.
			return true;
		}
	}

	private class onChangeStorageListener implements Preference.OnPreferenceChangeListener
	{
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			new AlertDialog.Builder(getActivity()).setTitle(R.string.pref_use_external_storage_changed_title)
					.setMessage(R.string.pref_use_external_storage_changed_message).setNeutralButton(R.string.dialog_ok, null).show();

			// The change is always accepted; the dialog is only informational.
			return true;
		}
	}

	private class LoginAsyncTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the network call, so the linking entry shows while the
			// code is checked.
			showPreference(mLinking);
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// A null key from the lookup is treated as failure, and no key is stored in that case.
			String apiKey = DKBoxeeLogin.getApiKeyFromLinkCode(params[0]);
			if (apiKey == null)
			{
				return false;
			}
			else
			{
				GBVBUtilities.setUserApiKey(apiKey);
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Runs on the UI thread and replaces the linking entry with the success or failure
			// entry.
			if (result)
			{
				showPreference(mLinkSucceeded);
			}
			else
			{
				showPreference(mLinkFailed);
			}
		}
	}
}
