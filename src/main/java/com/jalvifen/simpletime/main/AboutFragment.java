/*
 * Builds the about screen: it shows the app version and turns three text views into tappable
 * links. The support address opens an email chooser through sendEmail, while the terms and privacy
 * labels each open a web page whose name is passed to setLinkText.
 */
package com.jalvifen.simpletime.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.utils.CommonUtils;

public class AboutFragment extends Fragment {
	/**
	 * Spans the whole text with one clickable span. The path is formatted into a fixed page
	 * address ending in .html, so "terms" and "privacy" open separate pages.
	 */
	private void setLinkText(TextView tv, String text, final String path) {
		SpannableString ss = new SpannableString(text);
		ClickableSpan termsClick = new ClickableSpan() {
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						String.format("https://worklog.example/%s.html", path)));
				startActivity(browserIntent);
			}
		};
		ss.setSpan(termsClick, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ss);
		// Without LinkMovementMethod the span is drawn, but taps on it never reach onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void sendEmail(String to) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:")); // only email apps should handle this
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
		intent.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
		intent.putExtra(Intent.EXTRA_TEXT, "Body of email");

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent chooser;
		try {
			// If no app resolves the mailto intent, nothing is started and no message is shown.
			// The toast only appears when startActivity itself throws.
			if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
				chooser = Intent.createChooser(intent, "Send mail...");
				startActivity(chooser);
			}
		}
		catch (ActivityNotFoundException ex) {
			CommonUtils.showToast(requireContext(), "There are no email clients installed.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		TextView versionTV = view.findViewById(R.id.versionTextView);
		TextView mailTV = view.findViewById(R.id.mailTextView);
		TextView termsTV = view.findViewById(R.id.termsTextView);
		TextView privacyTV = view.findViewById(R.id.privacyTextView);
		versionTV.setText(String.format("%s %s", getString(R.string.version), "3.1.3"));

		String email = "support@worklog.example";
		// Uses the same whole-text span as setLinkText, but the click hands the address to
		// sendEmail instead of opening a browser.
		SpannableString ss = new SpannableString(email);
		ClickableSpan termsClick = new ClickableSpan() {
			public void onClick(View view) {
				sendEmail(email);
			}
		};
		ss.setSpan(termsClick, 0, email.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mailTV.setText(ss);
		mailTV.setMovementMethod(LinkMovementMethod.getInstance());

		setLinkText(termsTV, getString(R.string.terms), "terms");
		setLinkText(privacyTV, getString(R.string.privacy), "privacy");

		return view;
	}
}
