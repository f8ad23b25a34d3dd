/*
 * Shows a store's menu as swipeable pages, one per top-level category, with a footer holding the
 * order subtotal and a review button. startNewInstance hands the store, the page index and a
 * start-order flag through ActivityComm into the intent. onCreate reads them back from saved state
 * or the intent and builds the views. The first onResume then fetches the categories
 * asynchronously and loads them into the pager. orderUpdated copies per-product quantities from
 * the ConsumerSession order onto the menu items and enables or disables the review button. The
 * category list held by MenuPagerAdapter is shared by the pager, the page-change listener and
 * orderUpdated.
 */
package com.brideza.walletmaster.activities.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.abstracts.AbstractMenuActivity;
import com.brideza.walletmaster.activities.order.ConfirmOrderActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.MenuService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.MenuListAdapter;
import com.brideza.walletmaster.ui.component.CirclePageIndicator;
import com.brideza.walletmaster.utils.ActivityComm;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuActivity extends AbstractMenuActivity {
  /**
   * Keys for the values passed to this activity and kept in its saved state
   *
   */
  private enum Inbound {
    STORE, INDEX, START_ORDER
  }

  private static final String TAG = MenuActivity.class.getName();

  /**
   * Start the menu activity for a store
   * @param context
   * @param store
   * @param index
   * @param startOrder
   */
  public static void startNewInstance(final Context context, final Store store, final Integer index, final Boolean startOrder) {
    Log.v(TAG, "startNewInstance()");
    // The context must be an Activity, or this cast throws ClassCastException. Each value goes to
    // ActivityComm.save, and only the string it returns travels in the intent under the Inbound
    // key that createFromIntent reads.
    Activity activity = (Activity) context;
    Intent intent = new Intent(context, MenuActivity.class);
    intent.putExtra(Inbound.INDEX.name(), ActivityComm.save(index));
    intent.putExtra(Inbound.STORE.name(), ActivityComm.save(store));
    intent.putExtra(Inbound.START_ORDER.name(), ActivityComm.save(startOrder));
    // The caller's class name is read back into callingActivity, but nothing else here uses it.
    intent.putExtra("callingActivity", activity.getLocalClassName());
    context.startActivity(intent);
  }

  /**
   * Throws when no intent is present and assumes the intent has extras. Index and startOrder must
   * be non-null, because they unbox into the int and boolean fields.
   */
  private void createFromIntent() {
    Log.v(TAG, "createFromIntent()");

    final Intent inbound = getIntent();
    if (inbound == null) {
      throw new IllegalStateException("No intent provided");
    }
    callingActivity = inbound.getStringExtra("callingActivity");

    store = (Store) ActivityComm.remove(inbound.getExtras().getString(Inbound.STORE.name()));
    curMenuIndex = (Integer) ActivityComm.remove(inbound.getExtras().getString(Inbound.INDEX.name()));
    startOrder = (Boolean) ActivityComm.remove(inbound.getExtras().getString(Inbound.START_ORDER.name()));
  }

  /**
   * Reads the same Inbound keys that onSaveInstanceState writes. callingActivity is not part of
   * the saved state, so it stays null after a recreation.
   */
  private void createFromSavedInstanceState(final Bundle savedInstanceState) {
    Log.v(TAG, "createFromSavedInstanceState(...)");
    store = (Store) ActivityComm.remove(savedInstanceState.getString(Inbound.STORE.name()));
    curMenuIndex = (Integer) ActivityComm.remove(savedInstanceState.getString(Inbound.INDEX.name()));
    startOrder = (Boolean) ActivityComm.remove(savedInstanceState.getString(Inbound.START_ORDER.name()));
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    Log.v(TAG, "onSaveInstanceState(...)");
    super.onSaveInstanceState(outState);

    // Saves the current store, index and flag through ActivityComm, so a recreated activity starts
    // from these values instead of the original intent.
    outState.putString(Inbound.INDEX.name(), ActivityComm.save(curMenuIndex));
    outState.putString(Inbound.STORE.name(), ActivityComm.save(store));
    outState.putString(Inbound.START_ORDER.name(), ActivityComm.save(startOrder));
  }

  /**
   * Builds one page per category. Every notifyDataSetChanged rebuilds all pages, because
   * getItemPosition reports each page as gone.
   */
  private class MenuPagerAdapter extends PagerAdapter {
    /**
     * Update the menuCategories
     * @param newMenuCategories
     */
    public void updateMenuCategories(final List<MenuCategory> newMenuCategories) {
      Log.v(TAG, "updateMenuCategories(...)");
      // Keeps the given list reference rather than a copy. orderUpdated passes the same list back
      // in so that pages are rebuilt with fresh quantities.
      menuCategories = newMenuCategories;
      this.notifyDataSetChanged();
      Log.v(TAG, "Returning from updateMenuCategories(...)");
    }

    @Override
    public int getItemPosition(final Object object) {
      Log.v(TAG, "getItemPosition(...)");
      // Returning POSITION_NONE makes ViewPager destroy and re-instantiate every page on a data
      // change; without it, pages would keep stale quantities.
      return POSITION_NONE;
    }

    @Override
    public void destroyItem(final View collection, final int position, final Object view) {
      // The object removed here is the LinearLayout that instantiateItem both added and returned.
      Log.v(TAG, "destroyItem(...)");
      ((ViewPager) collection).removeView((LinearLayout) view);
    }

    @Override
    public void finishUpdate(final View container) {
    }

    @Override
    public int getCount() {
      // A null list counts as zero pages instead of throwing.
      return menuCategories != null ? menuCategories.size() : 0;
    }

    @Override
    public Object instantiateItem(final View collection, final int position) {
      Log.v(TAG, "instantiateItem(...)");
      // Each page is the inflated category header with a ListView appended below it.
      final LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.menu_family_header, null);
      final ListView lv = new ListView(ctx);
      lv.setCacheColorHint(Color.TRANSPARENT);
      lv.setSelector(new ColorDrawable(Color.TRANSPARENT));

      final MenuCategory curSubMenu = menuCategories.get(position);
      // Line items come first and subcategories after them. Subcategories are only added when line
      // items are non-null. For example, a category with null line items and two subcategories
      // gets an empty list.
      final List<Object> iterables = new ArrayList<Object>();
      if (curSubMenu.getMenuLineItems() != null) {
        Log.d(TAG, curSubMenu.getCategoryName() + " categoryId " + curSubMenu.getCategoryId());
        iterables.addAll(curSubMenu.getMenuLineItems());

        if (curSubMenu.getSubCategories() != null) {
          iterables.addAll(curSubMenu.getSubCategories());
        }
      }

      // The field is overwritten for each page built, so it always points at the adapter of the
      // most recently instantiated page. That is the one adapter orderUpdated notifies.
      menuListAdapter = new MenuListAdapter(MenuActivity.this, R.layout.menu_items_row, iterables, store);
      lv.setAdapter(menuListAdapter);
      lv.setDivider(null);
      ll.addView(lv);
      ((ViewPager) collection).addView(ll, 0);
      return ll;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
      // Pages are keyed by the layout itself, since instantiateItem returns the view it added.
      return view == object;
    }

    @Override
    public void restoreState(final Parcelable state, final ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
      // No pager state is kept; the opening page comes from curMenuIndex instead.
      return null;
    }

    @Override
    public void startUpdate(final View container) {
    }

    /**
     * Read directly by the outer activity in the page listener and in orderUpdated.
     */
    private List<MenuCategory> menuCategories = new ArrayList<MenuCategory>();

  }

  private Store store;
  /**
   * The page opened after the menu loads; it is reset to 0 when the loaded menu is shorter.
   */
  private int curMenuIndex = 0;
  private MenuPagerAdapter menuAdapter;
  private MenuListAdapter menuListAdapter;
  private ViewPager menuPager;
  private TextView nav_title;
  private TextView totalTxt;
  private CirclePageIndicator indicator;
  private boolean startOrder;
  /**
   * True until the first onResume has started the menu fetch, so the menu is requested only once
   * per instance.
   */
  private boolean firstLoad = true;
  @SuppressWarnings("unused")
  private String callingActivity;
  /**
   * Alias of the activity, used by the inner adapter as the ListView context.
   */
  private Activity ctx = this;

  private UiService.Theme textTheme;
  @SuppressWarnings("unused")
  private UiService.Theme appTheme;
  private TextView review_button_text;
  private ImageButton review_button;
  private TextView textView_menu_not_available;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    Log.v(TAG, "onCreate(...)");
    super.onCreate(savedInstanceState);
    // Saved state wins over the intent, so a recreated activity does not read extras that were
    // already taken out of ActivityComm.
    if (savedInstanceState != null) {
      createFromSavedInstanceState(savedInstanceState);
    } else {
      createFromIntent();
    }
    // The order is started in the session before any view is built, so later total and quantity
    // lookups see this store's order.
    if (startOrder) {
      ConsumerSession.getInstance().startOrderForStore(store);
    }

    // The theme is applied before setContentView so that the inflated layout picks it up.
    appTheme = UiService.applyApplicationTheme(MenuActivity.this, R.style.DarkTheme, R.style.LightTheme);
    setContentView(R.layout.menu_items_activity);

    Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

    // title bar
    nav_title = (TextView) findViewById(R.id.textView_nav_title);
    nav_title.setTypeface(normal);
    UiService.applyTextThemeToTextView(nav_title);

    UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
    UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
    UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_footer));

    // labels for footer
    TextView textView_label_total = (TextView) findViewById(R.id.textView_label_total);
    textView_label_total.setTypeface(normal);
    UiService.applyTextThemeToTextView(textView_label_total);

    totalTxt = (TextView) findViewById(R.id.textView_total);
    totalTxt.setTypeface(normal);
    UiService.applyTextThemeToTextView(totalTxt);

    TextView textView_label_taxes = (TextView) findViewById(R.id.textView_label_taxes);
    textView_label_taxes.setTypeface(normal);

    // The text theme returned for this label is kept in textTheme and later chooses the review
    // button icon.
    textTheme = UiService.applyTextThemeToTextView(textView_label_taxes);

    review_button = (ImageButton) findViewById(R.id.review_button);
    // The button starts with the "off" icon and dimmed text until orderUpdated decides whether the
    // order has content.
    review_button.setImageResource(R.drawable.review_icon_off);

    review_button_text = (TextView) findViewById(R.id.review_button_text);
    review_button_text.setTypeface(normal);
    UiService.applyTextThemeToTextView(review_button_text, 0.2f);

    menuAdapter = new MenuPagerAdapter();
    menuPager = (ViewPager) findViewById(R.id.menupager);
    menuPager.setAdapter(menuAdapter);

    textView_menu_not_available = (TextView) findViewById(R.id.textView_menu_not_available);
    textView_menu_not_available.setTypeface(normal);

    final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

    indicator = (CirclePageIndicator) findViewById(R.id.indicator);
    indicator.setViewPager(menuPager);
    // The dot radius scales with the screen size; for example, a size of 480 gives a radius of 8.
    indicator.setRadius(HaloServices.getInstance().getImageService().getScreenSize(windowManager) / 60);

    // Black is used unless the app theme is DARK, which switches to white; the LIGHT check keeps
    // black.
    int color = Color.BLACK;
    if (appTheme == UiService.Theme.DARK) {
      color = Color.WHITE;
    }
    if (appTheme == UiService.Theme.LIGHT) {
      color = Color.BLACK;
    }

    indicator.setFillColor(color);
    indicator.setStrokeColor(color);

    // Titles and the indicator follow the swiped page by reading the adapter's shared category
    // list. curMenuIndex is not updated here.
    menuPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(final int position) {
        Log.d(TAG, "onPageSelected(): " + position);
        nav_title.setText(menuAdapter.menuCategories.get(position).getCategoryName());
        indicator.setCurrentItem(position);
      }
    });

    // When ordering is disabled, the whole footer with the total and review button is hidden.
    if (HaloServices.getInstance().getPreferencesService().isOrderingEnabled()) {
      // do nothing - require that the order footer stays visible
    } else {
      final RelativeLayout relativeLayout_footer = (RelativeLayout) findViewById(R.id.relativeLayout_footer);
      relativeLayout_footer.setVisibility(View.GONE);
    }

  }

  @Override
  protected void onResume() {
    Log.v(TAG, "onResume()");
    super.onResume();

    // The menu is fetched only on the first resume; later resumes just refresh the order display.
    if (firstLoad) {
      // The dialog is dismissed at the start of the callback, for both the success and the error
      // case.
      DialogUtils.showLoadingProgressDialog(this);

      HaloServices.getInstance().getMenuService().findTopLevelMenuCategories(MenuActivity.this, store, new MenuService.PartialMenuServiceDelegate() {
        @Override
        public void didFindTopLevelMenuCategories(final List<MenuCategory> menuCategories, final DataError error) {
          DialogUtils.dismissProgressDialog();
          // On error the app re-checks authentication and swaps the pager and indicator for the
          // "menu not available" text.
          if (error != null) {
            ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(MenuActivity.this);
            indicator.setVisibility(View.GONE);
            menuPager.setVisibility(View.GONE);
            textView_menu_not_available.setVisibility(View.VISIBLE);
          } else {
            textView_menu_not_available.setVisibility(View.GONE);
            // The menu may have changed since curMenuIndex was taken: past its end the first page
            // opens, and an empty menu names no page.
            if (curMenuIndex >= menuCategories.size()) {
              curMenuIndex = 0;
            }
            if (!menuCategories.isEmpty()) {
              nav_title.setText(menuCategories.get(curMenuIndex).getCategoryName());
            }
            menuAdapter.updateMenuCategories(menuCategories);
            // The page is set after the adapter has the new list, so that the requested position
            // exists.
            menuPager.setCurrentItem(curMenuIndex);
          }

          indicator.invalidate();

          // Called in both branches so that the footer and item quantities match the session order
          // once loading ends.
          orderUpdated();
        }
      });
      firstLoad = false;
    } else {
      orderUpdated();
    }

    ((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_menu));
  }

  /**
   * Picks the light resource by default; only a DARK text theme switches to the dark resource.
   */
  private void assignImageResourceToButton(final UiService.Theme textTheme, final int lightResourceId, final int darkResourceId, final ImageButton imageButton) {
    int res_id = lightResourceId;
    if (textTheme == UiService.Theme.DARK) {
      res_id = darkResourceId;
    }
    if (textTheme == UiService.Theme.LIGHT) {
      res_id = lightResourceId;
    }
    imageButton.setImageResource(res_id);
  }

  @Override
  public void orderUpdated() {
    Log.v(TAG, "orderUpdated()");
    // The subtotal is formatted with the default locale's currency format.
    totalTxt.setText(DecimalFormat.getCurrencyInstance().format(ConsumerSession.getInstance().getOrder().calculateSubtotal()));

    if (menuListAdapter != null) {
      menuListAdapter.notifyDataSetChanged();
    }

    // Sums quantities per product id across all order lines. For example, two lines for product 7
    // with quantities 1 and 2 give 7 → 3.
    final HashMap<Long, BigDecimal> quantityByProductId = new HashMap<Long, BigDecimal>();

    final List<OrderLineItem> orderLineItems = ConsumerSession.getInstance().getOrder().getOrderLineItems();

    for (final OrderLineItem item : orderLineItems) {
      if (quantityByProductId.containsKey(item.getProductId())) {
        quantityByProductId.put(item.getProductId(), quantityByProductId.get(item.getProductId()).add(item.getQuantity()));
      } else {
        quantityByProductId.put(item.getProductId(), item.getQuantity());
      }
    }

    // Only line items directly under top-level categories are updated; subcategories are not
    // walked. A product missing from the order has any positive quantity reset to 0.
    final List<MenuCategory> categories = menuAdapter.menuCategories;
    if (categories != null) {
      for (final MenuCategory category : categories) {
        final List<MenuLineItem> items = category.getMenuLineItems();
        if (items == null) {
          continue;
        }
        for (final MenuLineItem item : items) {
          if (quantityByProductId.containsKey(item.getProduct().getProductId())) {
            item.setQuantity(quantityByProductId.get(item.getProduct().getProductId()));
          } else {
            if (item.getQuantity().signum() > 0) {
              item.setQuantity(new BigDecimal(0));
            }
          }
        }
      }
    }

    // Check if order is empty, disable review order button if so
    if (!ConsumerSession.getInstance().getOrder().isEmptyOrder()) {

      Log.d(TAG, "enable review button");
      // With a non-empty order, the button is enabled and its icon and text take the current text
      // theme.
      review_button.setEnabled(true);
      assignImageResourceToButton(textTheme, R.drawable.review_icon_light, R.drawable.review_icon_dark, review_button);
      UiService.applyTextThemeToTextView(review_button_text);


      // report addition of product
      int totalCount = 0;
      // The loop stops once more than one line item is counted; the event is reported only while
      // the order holds a single line item.
      for (final OrderLineItem item : ConsumerSession.getInstance().getOrder().getOrderLineItems()) {
        totalCount++;
        if (totalCount > 1) {
          break;
        }
      }
      if (totalCount <= 1) {
        ((WalletMasterApplication) getApplication()).reportEventToGoogleAnalytics(getString(R.string.ga_event_category_order), getString(R.string.ga_event_action_add_first_item), null);
      }
    } else {
      Log.d(TAG, "empty order, disable review button");
      review_button.setEnabled(false);
      review_button.setImageResource(R.drawable.review_icon_off);
      UiService.applyTextThemeToTextView(review_button_text, 0.2f);
      // The empty branch also clears the line-item list, so no lines remain once the order reads
      // as empty.
      ConsumerSession.getInstance().getOrder().getOrderLineItems().clear();
    }

    // Hands the same list back to the pager, which rebuilds every page via POSITION_NONE to show
    // the new quantities.
    menuAdapter.updateMenuCategories(categories);
  }

  private void startConfirmOrderActivity() {
    final Intent intent = new Intent(this, ConfirmOrderActivity.class);
    startActivity(intent);
  }

  /**
   * Opens ConfirmOrderActivity with no extras; nothing is passed to it from this screen.
   */
  public void reviewOrder(final View v) {
    Log.v(TAG, "reviewOrder(...)");
    startConfirmOrderActivity();
  }

  /**
   * Required by AbstractMenuActivity; does nothing in this activity.
   */
  @Override
  public void updateState() {
  }
}
