/*
 * Builds the about screen: it inflates the layout, fills the version label through the application
 * helper, sends taps on the terms button to the terms-of-use activity, and shows the partner logo
 * of the current user's Yon when one is set.
 */
package br.com.renretra.yonbike.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.activities.TermsOfUseActivity;
import br.com.renretra.yonbike.model.User;
import br.com.renretra.yonbike.model.Yon;
import br.com.renretra.yonbike.util.ApplicationHelper;
import br.com.renretra.yonbike.views.YonButton;

import com.squareup.picasso.Picasso;

public class AboutFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root element's layout_* attributes are not
        // applied against the container.
        View convertView    = inflater.inflate(R.layout.fragment_about, null);

        TextView version    = (TextView) convertView.findViewById(R.id.version);
        YonButton terms     = (YonButton) convertView.findViewById(R.id.terms_of_use);

        version.setText(getString(R.string.fragment_about_version, ApplicationHelper.getVersion(getActivity())));
        terms.setOnClickListener(this);

        ImageView partnerLogoImageView = (ImageView) convertView.findViewById(R.id.image_partner_logo);
        Yon yon = User.getCurrent().getYon();
        // If there is no Yon or its logo URL is empty, Picasso is not called and the image view
        // keeps whatever the layout gives it.
        if (yon != null && !TextUtils.isEmpty(yon.partnerLogo)) {
            Picasso.with(getActivity()).load(yon.partnerLogo).into(partnerLogoImageView);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Only the terms button is registered with this listener, so every click here opens the
        // terms of use.
        TermsOfUseActivity.start(getActivity());
    }
}
