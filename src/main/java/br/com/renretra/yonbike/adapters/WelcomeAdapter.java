/*
 * Pages an introduction carousel with one page per WelcomeItens constant, each inflated from
 * item_welcome and filled with its title and description. instantiateItem adds the inflated view
 * to the container and returns that view as the page key. That is why isViewFromObject compares by
 * identity and destroyItem removes the same object.
 */
package br.com.renretra.yonbike.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import br.com.renretra.yonbike.R;
import br.com.renretra.yonbike.model.YonType;
import br.com.renretra.yonbike.views.YonTextView;

public class WelcomeAdapter extends PagerAdapter {

    /**
     * The constant order is the page order, and Pocket is paired with YonType.STICKER.
     */
    public enum WelcomeItens {
        Bike    (R.string.welcome_activity_item_bike_title  , R.string.welcome_activity_item_bike_description    , R.drawable.intro_bg_bike  , R.drawable.logo_yon_bike  , YonType.BIKE),
        Motor   (R.string.welcome_activity_item_motor_title , R.string.welcome_activity_item_motor_description  , R.drawable.intro_bg_motor , R.drawable.logo_yon_motor , YonType.MOTOR),
        Bag     (R.string.welcome_activity_item_bag_title   , R.string.welcome_activity_item_bag_description    , R.drawable.intro_bg_bag   , R.drawable.logo_yon_bag   , YonType.BAG),
        Pet     (R.string.welcome_activity_item_pet_title   , R.string.welcome_activity_item_pet_description    , R.drawable.intro_bg_pet   , R.drawable.logo_yon_pet   , YonType.PET),
        Cargo   (R.string.welcome_activity_item_cargo_title , R.string.welcome_activity_item_cargo_description  , R.drawable.intro_bg_cargo , R.drawable.logo_yon_cargo , YonType.CARGO),
        Pocket  (R.string.welcome_activity_item_pocket_title, R.string.welcome_activity_item_pocket_description , R.drawable.intro_bg_pocket, R.drawable.logo_yon_pocket, YonType.STICKER);

        int titleRes;
        int descriptionRes;
        public int backgroundRes;
        public int logoRes;
        final YonType yonType;

        WelcomeItens(int titleRes, int descriptionRes, int backgroundRes, int logoRes, YonType yonType) {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
            this.backgroundRes = backgroundRes;
            this.logoRes = logoRes;
            this.yonType = yonType;
        }
    }

    @Override
    public int getCount() {
        return WelcomeItens.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The key returned by instantiateItem is the page view itself, so identity is the match
        // test.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is inflated without a parent and then attached to the container explicitly
        // below.
        View view = View.inflate(container.getContext(), R.layout.item_welcome, null);

        // The position is used as the constant's ordinal.
        WelcomeItens item = WelcomeItens.values()[position];
        YonTextView title = (YonTextView) view.findViewById(R.id.title);
        YonTextView description = (YonTextView) view.findViewById(R.id.description);
        title.setText(item.titleRes);
        description.setText(item.descriptionRes);

        // The pager expects instantiateItem to attach the page itself; the view must be added here
        // or the page stays blank.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem for this position.
        container.removeView((View) object);
    }
}
