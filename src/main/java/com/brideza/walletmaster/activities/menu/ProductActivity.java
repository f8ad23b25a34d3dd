/*
 * Shows one menu product so the user can set its quantity, choose items in each modifier group and
 * type special instructions before going back. The launching code stores each object with
 * ActivityComm.save and passes only the returned strings as extras; the create methods resolve
 * those keys back into the plain line item, its modifier-bearing form and an editing flag.
 * onCreate builds the product header and its +, − and done handlers, while onResume rebuilds the
 * modifier lists, fetching the modifiers through MenuService on first load. The + and − handlers
 * call determineGroupsSatisfaction, which recomputes each group's satisfied state, the modifiers'
 * button states and whether done is enabled. A global layout listener hides or shows the header as
 * the modifier area's height changes.
 */
package com.brideza.walletmaster.activities.menu;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.abstracts.AbstractMenuActivity;
import com.brideza.walletmaster.activities.order.ConfirmOrderActivity;
import com.brideza.walletmaster.dao.DataError;
import com.brideza.walletmaster.dao.ImageDao;
import com.brideza.walletmaster.domain.Image;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.ModifierGroup;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.service.ImageService;
import com.brideza.walletmaster.service.MenuService;
import com.brideza.walletmaster.service.UiService;
import com.brideza.walletmaster.ui.adapter.MenuListAdapter;
import com.brideza.walletmaster.utils.ActivityComm;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.DialogUtils;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductActivity extends AbstractMenuActivity {
    private static final String TAG = ProductActivity.class.getName();
    public static Long productId;

    /**
     * Each name is the key for one object, in the intent extras and in the saved instance state
     * alike, so both restore paths read the same keys.
     */
    private enum Inbound {
        MENU_LINE_ITEM,
        MENU_LINE_ITEM_WITH_MODIFIERS,
        EDITING
    }

    private MenuListAdapter menuListAdapter;
    private ImageView productThumbnailImageView;
    private MenuLineItem menuLineItem;
    private MenuLineItemWithModifiers menuLineItemWithModifiers;
    private LinearLayout modifierGroupsLayout;
    private TextView productPriceTxt;
    private TextView productQtyTxt;
    private TextView item_description;
    private Button bottomDoneButton;
    private Button topSubtractButton;
    private Button topAddButton;
    private Button topDoneButton;
    private boolean editing;
    private Store store;
    /**
     * Stays true until the first onResume has started modifier setup for a plain line item; later
     * resumes rebuild the views from the menuLineItemWithModifiers already held instead of
     * fetching again.
     */
    private boolean firstLoad = true;
    private View modGroupsView;
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
    /**
     * Pixel height of the default display, taken in onCreate and used by the layout listener as
     * the base of its percentage.
     */
    private int displayHeight;
    /**
     * Set when the header is hidden, so that the next layout pass with a small height difference
     * does not show the header again at once; the listener and addSpecialInstructionsView clear
     * it.
     */
    private boolean filterSecondLayoutHeightChange;

    /**
     * Only ActivityComm keys travel in the intent. onCreate and onResume choose their branch by
     * whether each extra string is null, so the kind of item passed decides which views get built.
     */
    private static void startNewInstance(Context context, MenuLineItem menuLineItem, MenuLineItemWithModifiers menuLineItemWithModifiers, Boolean editing) {
        Log.v(TAG, "startNewInstance(...)");

        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra(Inbound.MENU_LINE_ITEM.name(), ActivityComm.save(menuLineItem));
        intent.putExtra(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name(), ActivityComm.save(menuLineItemWithModifiers));
        intent.putExtra(Inbound.EDITING.name(), ActivityComm.save(editing));
        context.startActivity(intent);
    }

    /**
     * Launch path for a plain menu line item, not in editing mode.
     */
    public static void startNewInstance(Context context, MenuLineItem menuLineItem) {
        ProductActivity.startNewInstance(context, menuLineItem, null, false);
    }

    /**
     * Launch path for a line item that already carries its modifiers, not in editing mode.
     */
    public static void startNewInstance(Context context, MenuLineItemWithModifiers menuLineItemWithModifiers) {
        ProductActivity.startNewInstance(context, null, menuLineItemWithModifiers, false);
    }

    /**
     * The extras hold keys, and ActivityComm.remove turns each key back into its object. The same
     * intent is read again later in onCreate, onResume and determineGroupsSatisfaction to pick
     * branches, so its extras have to stay on it.
     */
    private void createFromIntent() {
        Log.v(TAG, "createFromIntent()");

        Intent inbound = getIntent();
        if (inbound == null) {
            throw new IllegalStateException("No intent provided");
        }
        menuLineItem = (MenuLineItem) ActivityComm.remove(inbound.getExtras().getString(Inbound.MENU_LINE_ITEM.name()));
        menuLineItemWithModifiers = (MenuLineItemWithModifiers) ActivityComm.remove(inbound.getExtras().getString(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name()));
        editing = (Boolean) ActivityComm.remove(inbound.getExtras().getString(Inbound.EDITING.name()));
    }

    /**
     * Used when the activity is recreated. It reads the keys that onSaveInstanceState wrote,
     * instead of the launch intent's keys.
     */
    private void createFromSavedInstanceState(Bundle savedInstanceState) {
        Log.v(TAG, "createFromSavedInstanceState(...)");

        menuLineItem = (MenuLineItem) ActivityComm.remove(savedInstanceState.getString(Inbound.MENU_LINE_ITEM.name()));
        menuLineItemWithModifiers = (MenuLineItemWithModifiers) ActivityComm.remove(savedInstanceState.getString(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name()));
        editing = (Boolean) ActivityComm.remove(savedInstanceState.getString(Inbound.EDITING.name()));
    }

    /**
     * Stores the current objects under fresh keys. This includes a menuLineItemWithModifiers
     * fetched after launch, so a recreated activity gets back what it held.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "onSaveInstanceState(...)");

        super.onSaveInstanceState(outState);

        outState.putString(Inbound.MENU_LINE_ITEM.name(), ActivityComm.save(menuLineItem));
        outState.putString(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name(), ActivityComm.save(menuLineItemWithModifiers));
        outState.putString(Inbound.EDITING.name(), ActivityComm.save(editing));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(...)");

        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so that the inflated views pick it up.
        UiService.applyApplicationTheme(this, R.style.DarkTheme, R.style.LightTheme);
        setContentView(R.layout.product_activity);

        if (savedInstanceState != null) {
            createFromSavedInstanceState(savedInstanceState);
        } else {
            createFromIntent();
        }

        // The store comes from the session's current order; its special-instructions flag gates
        // the instructions row, and it is handed to each modifier list adapter.
        Order order = ConsumerSession.getInstance().getOrder();
        Log.d(TAG, "order: " + order.getOrderNumber());
        this.store = ConsumerSession.getInstance().getOrder().getStore();
        Log.d(TAG, "store: " + this.store.getStoreId());

        modGroupsView = findViewById(R.id.modgroups);
        productThumbnailImageView = (ImageView) findViewById(R.id.product_details_image);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        displayHeight = wm.getDefaultDisplay().getHeight();

        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        TextView nav_title = (TextView) findViewById(R.id.textView_nav_title);
        nav_title.setTypeface(normal);
        UiService.applyTextThemeToTextView(nav_title);
        UiService.applyThemeBackgroundToElement(findViewById(R.id.linearLayout_titlebar));
        UiService.applyThemeBackgroundToElement(findViewById(R.id.relativeLayout_navTitle));
        UiService.applyThemeBackgroundToElementAddAlpha(findViewById(R.id.colored_divider_line), 0.5f);

        // Initialize views from the menu line item in the received intent
        if (getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM.name()) != null) {
            Log.d(TAG, "Initializing activity window for " + menuLineItem.getProduct().getProductName() + "(" + menuLineItem.getProduct().getProductId() + ")");

            nav_title.setText(menuLineItem.getProduct().getProductName());

            // Takes the image whose resolution string is exactly "thumbnail256". Its URL is the
            // external URL, the local path and the file name joined together, and ImageDao loads
            // it into the thumbnail view in the background.
            Image productThumbnail = getImage(menuLineItem.getProduct().getImages(), "thumbnail256");
            if (productThumbnail != null) {
                new ImageDao(productThumbnail, productThumbnailImageView, new ContextWrapper(getApplicationContext())).execute(productThumbnail.getExternalURL() + productThumbnail.getLocalPath() + productThumbnail.getFileName());
            }

            item_description = (TextView) findViewById(R.id.item_description);
            item_description.setTypeface(normal);
            item_description.setText(menuLineItem.getMenuLineItemDescription());

            productPriceTxt = (TextView) findViewById(R.id.product_details_price);
            // The price is formatted with the currency formatter of the default locale.
            productPriceTxt.setText(DecimalFormat.getCurrencyInstance().format(menuLineItem.getProduct().getPricePerUnit()));
            productPriceTxt.setTypeface(normal);

            TextView tax_text_view = (TextView) findViewById(R.id.tax_text_view);
            tax_text_view.setTypeface(normal);

            topDoneButton = (Button) findViewById(R.id.product_details_done);
            topDoneButton.setTypeface(normal);


            // An item without modifiers shows its quantity and enables done at once. An item with
            // modifiers waits for the fetch in onResume, where determineGroupsSatisfaction
            // decides.
            if (menuLineItem.isHasModifiers() == false) {
                productQtyTxt = (TextView) findViewById(R.id.item_quantity);
                productQtyTxt.setText(menuLineItem.getQuantity().toString());
                productQtyTxt.setTypeface(normal);
                enableDoneButtons();
            }

            topAddButton = (Button) findViewById(R.id.add_item);
            // The + handler increments whichever object holds the quantity for this kind of item,
            // then re-runs the group check so that the −, done and modifier button states follow
            // the new count.
            topAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.v(TAG, "onClick ++++");

                    TextView itemQty = (TextView) findViewById(R.id.item_quantity);
                    itemQty.setTypeface(Fonts.getTypeface(Fonts.Weight.NORMAL, false));

                    // For items with modifiers, the fetch callback in onResume clicks this button
                    // once after loading, which raises the fetched item's quantity by one.
                    if (menuLineItem.isHasModifiers() == true) {
                        HaloServices.getInstance().getOrderService().incrementModifierQuantity(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
                        itemQty.setText("" + menuLineItemWithModifiers.getQuantity());
                        determineGroupsSatisfaction();
                    } else {
                        HaloServices.getInstance().getOrderService().incrementQuantity(menuLineItem, ConsumerSession.getInstance().getOrder());
                        itemQty.setText("" + menuLineItem.getQuantity());
                        determineGroupsSatisfaction();
                    }

                }
            });

            topSubtractButton = (Button) findViewById(R.id.subtract_item);
            // The − handler only changes anything while the quantity is above zero, so tapping it
            // at zero leaves the count and the order as they are.
            topSubtractButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.v(TAG, "onClick ----");

                    TextView itemQty = (TextView) findViewById(R.id.item_quantity);
                    itemQty.setTypeface(Fonts.getTypeface(Fonts.Weight.NORMAL, false));

                    if (menuLineItem.isHasModifiers() == true) {
                        //do not let user tap minus button if current quantity is 0
                        if (menuLineItemWithModifiers.getQuantity().compareTo(new BigDecimal(0)) > 0) {
                            HaloServices.getInstance().getOrderService().decrementModifierQuantity(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
                            itemQty.setText("" + menuLineItemWithModifiers.getQuantity());
                            determineGroupsSatisfaction();
                        }
                    } else {
                        //do not let user tap minus button if current quantity is 0
                        if (menuLineItem.getQuantity().compareTo(new BigDecimal(0)) > 0) {
                            HaloServices.getInstance().getOrderService().decrementQuantity(menuLineItem, ConsumerSession.getInstance().getOrder());
                            itemQty.setText("" + menuLineItem.getQuantity());
                            determineGroupsSatisfaction();
                        }
                    }

                }
            });

            // If the store allows special instructions, the typed text is copied as the remark
            // onto both objects. That row exists only under the same store flag. Then either the
            // modifier item is turned into an order line item, or the instructions are set on the
            // plain item's order line, and the screen closes.
            View.OnClickListener doneClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "doneClickListener onClick()");

                    if (store.isSpecialInstructionsEnabled()) {
                        EditText instructions = (EditText) modifierGroupsLayout.findViewById(R.id.special_instructions_text);
                        menuLineItemWithModifiers.setRemark(instructions.getText().toString());
                        menuLineItem.setRemark(instructions.getText().toString());
                    }

                    // For plain items, onResume built menuLineItemWithModifiers from the line
                    // item, so this check can decide for both kinds of launch.
                    if (menuLineItemWithModifiers.isHasModifiers() == true) {
                        HaloServices.getInstance().getOrderService().convertMenuLineItemWithModifiersToOrderLineItem(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
                    } else {
                        HaloServices.getInstance().getOrderService().setInstructionsForOrderLineItem(menuLineItem, ConsumerSession.getInstance().getOrder());
                    }
                    onBackPressed();
                }
            };
            topDoneButton.setOnClickListener(doneClickListener);

            Log.d(TAG, "Done initializing activity window for " + menuLineItem.getProduct().getProductName());
        }

        // Initialize views from the menu line item with modifiers in the received intent
        if (getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name()) != null) {
            Log.d(TAG, "Initializing activity window for ..." + menuLineItemWithModifiers.getProduct().getProductName());

            nav_title.setText(menuLineItemWithModifiers.getProduct().getProductName());
            RelativeLayout productDetailsRelativeLayout = (RelativeLayout) findViewById(R.id.product_details_relative_layout);
            // For an item passed with its modifiers, the whole product header is hidden, including
            // its +, − and done controls. The bottom done button that onResume adds becomes the
            // only way to finish.
            productDetailsRelativeLayout.setVisibility(View.GONE);
        }

        // When ordering is disabled, the quantity controls are hidden here and onResume skips all
        // modifier views.
        if (HaloServices.getInstance().getPreferencesService().isOrderingEnabled() == false) {
            RelativeLayout plusMinusLayout = (RelativeLayout) findViewById(R.id.product_details_plusminus);
            plusMinusLayout.setVisibility(View.GONE);
            // topDoneButton is only assigned in the plain line item branch above; with modifiers
            // it sits in the hidden details layout.
            if (topDoneButton != null) {
                topDoneButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Rebuilds the modifier area from scratch on each resume. Removing all views first stops rows
     * from being added twice when the activity comes back to the front.
     */
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");

        super.onResume();
        LayoutInflater vi = getLayoutInflater();

        modifierGroupsLayout = (LinearLayout) findViewById(R.id.mod_groups_frame);
        modifierGroupsLayout.removeAllViews();

        if (HaloServices.getInstance().getPreferencesService().isOrderingEnabled()) {
            // The progress dialog is dismissed at the end of whichever path builds the views, or
            // by the fetch callback when the views wait on the network.
            DialogUtils.showLoadingProgressDialog(this);
            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // Example: root height 1920 and modifier view height 200 with displayHeight
                    // 1920 give 1720*100/1920 = 89, above 85, so the header is hidden. With a
                    // modifier view height of 400 the result is 1520*100/1920 = 79, so the header
                    // is shown, unless the filter flag is set.
                    int heightDiff = modGroupsView.getRootView().getHeight() - modGroupsView.getHeight();
                    // The division runs on ints before the value is stored as a float, so the
                    // fraction is dropped (89.58 becomes 89).
                    float diffPercentage = heightDiff * 100 / displayHeight;
                    Log.d(TAG, "diffPercentage: " + diffPercentage);
                    if (diffPercentage > 85) {
                        hideProductDetails(true);
                    } else {
                        // Showing is skipped once, right after hiding, because hiding the header
                        // itself starts another layout pass. The flag is then cleared so that only
                        // that one pass is ignored.
                        if (filterSecondLayoutHeightChange == false) {
                            hideProductDetails(false);
                        }
                        // if filter is already applied fot the second view to not trigger onglobal layout liseners
                        // remove it now
                        filterSecondLayoutHeightChange = false;
                    }

                }
            };

            final Order order = ConsumerSession.getInstance().getOrder();
            Log.d(TAG, "Current order is: " + order.getOrderNumber());

            if (getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM.name()) != null) {
                if (firstLoad == true) {
                    if (menuLineItem.isHasModifiers() == true) {
                        // Fetches the item's modifiers asynchronously. The callback stores the
                        // result in the field, checks the groups, builds one list per group,
                        // clicks + once, adds the instructions row and dismisses the dialog.
                        HaloServices.getInstance().getMenuService().findMenuLineItemWithModifiers(this, order.getStore(), menuLineItem, new MenuService.PartialMenuServiceDelegate() {

                            @Override
                            public void didfindMenuLineItemWithModifiers(MenuLineItemWithModifiers menuLineItemWithModifiers, DataError dataError) {
                                if (dataError != null) {
                                    // On error, check asynchronously whether the user is still authenticated
                                    ((WalletMasterApplication) getApplication()).checkUserIsAuthenticated(ProductActivity.this);
                                    // Without the item's modifiers nothing can be chosen here, so
                                    // the screen closes.
                                    DialogUtils.dismissProgressDialog();
                                    finish();
                                    return;
                                }
                                ProductActivity.this.menuLineItemWithModifiers = menuLineItemWithModifiers;
                                // Runs before the lists are built, so each modifier already
                                // carries its button state when its adapter is created.
                                determineGroupsSatisfaction();
                                for (ModifierGroup modifierGroup : ProductActivity.this.menuLineItemWithModifiers.getModifierGroups()) {
                                    createModifiersList(modifierGroup);
                                }

                                // This is the callback parameter, which shadows the field; it is
                                // the same object that was just stored.
                                if (menuLineItemWithModifiers.isHasModifiers() == true) {
                                    Log.d(TAG, "perform Click + on first load");
                                    findViewById(R.id.add_item).performClick();
                                }
                                addSpecialInstructionsView(menuLineItemWithModifiers);
                                DialogUtils.dismissProgressDialog();
                            }
                        });
                    } else {
                        // A plain item gets a wrapper built from the line item, so
                        // determineGroupsSatisfaction, the instructions row and the done handler
                        // can use menuLineItemWithModifiers for both kinds of item.
                        this.menuLineItemWithModifiers = new MenuLineItemWithModifiers();
                        this.menuLineItemWithModifiers.setFromMenuLineItem(this.menuLineItem);
                        determineGroupsSatisfaction();
                        addSpecialInstructionsView(menuLineItemWithModifiers);
                        DialogUtils.dismissProgressDialog();
                    }
                    // Cleared as soon as setup starts, even while the fetch is still running,
                    // which is why the resume branch below checks for null.
                    firstLoad = false;
                } else if (this.menuLineItemWithModifiers != null) {
                    // Still null while the first fetch is pending; its callback builds the views.
                    for (ModifierGroup modifierGroup : this.menuLineItemWithModifiers.getModifierGroups()) {
                        createModifiersList(modifierGroup);
                    }
                    determineGroupsSatisfaction();
                    addSpecialInstructionsView(menuLineItemWithModifiers);
                    DialogUtils.dismissProgressDialog();
                }
            }

            // An item passed with its modifiers rebuilds its groups and a bottom done button on
            // every resume. It gets no instructions row, so the layout listener is not registered
            // for it.
            if (getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name()) != null) {
                for (ModifierGroup modifierGroup : this.menuLineItemWithModifiers.getModifierGroups()) {
                    createModifiersList(modifierGroup);
                }

                View modifierDoneButtonView = vi.inflate(R.layout.modifier_done_button, null);
                // Added after all group lists, so the button sits at the end of the modifier area.
                modifierGroupsLayout.addView(modifierDoneButtonView);

                Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
                bottomDoneButton = (Button) modifierDoneButtonView.findViewById(R.id.modifier_done_button);
                bottomDoneButton.setTypeface(normal);
                bottomDoneButton.setVisibility(View.VISIBLE);

                bottomDoneButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.v(TAG, "modifierDoneButton onClick: product name = " + menuLineItemWithModifiers.getProduct().getProductName());
                        // A quantity of zero is raised to one before going back, so the configured
                        // item counts at least once.
                        if (menuLineItemWithModifiers.getQuantity().intValue() == 0) {
                            HaloServices.getInstance().getOrderService().incrementModifierQuantity(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
                        }
                        Log.d(TAG, "DoneClicked menuLineItemWithModifiers: " + String.valueOf(menuLineItemWithModifiers));
                        onBackPressed();
                    }
                });

                // Runs after bottomDoneButton is assigned, so the check also enables or disables
                // that button.
                determineGroupsSatisfaction();
                DialogUtils.dismissProgressDialog();
            }

            ((WalletMasterApplication) getApplication()).reportScreenToGoogleAnalytics(getString(R.string.ga_screen_product_details));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy(...)");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause(...)");

        // onResume creates a new listener on each resume, and addSpecialInstructionsView registers
        // it again. Removing it here keeps a paused activity from reacting to layout passes.
        modGroupsView.getViewTreeObserver().removeGlobalOnLayoutListener(onGlobalLayoutListener);
    }

    /**
     * This is the only place that registers the layout listener, so hiding the header is active
     * only when the store enables special instructions. A remark already on the item is put back
     * into the text field.
     */
    public void addSpecialInstructionsView(MenuLineItemWithModifiers item) {
        Log.v(TAG, "addSpecialInstructions(...)");

        if (store.isSpecialInstructionsEnabled() == true) {
            LayoutInflater vi = getLayoutInflater();
            View instructionsRowView = vi.inflate(R.layout.special_instructions_row, null);

            Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

            TextView name = (TextView) instructionsRowView.findViewById(R.id.special_instructions_label);
            name.setTypeface(tf);
            name.setText(getString(R.string.special_instructions_label));

            EditText text = (EditText) instructionsRowView.findViewById(R.id.special_instructions_text);
            text.setTypeface(tf, Typeface.ITALIC);
            // The field is fixed at four lines: its line count, minimum and maximum are all set to
            // 4.
            text.setLines(4);
            text.setMinLines(4);
            text.setMaxLines(4);
            text.setHint(getString(R.string.special_instructions_hint));

            if (item.getRemark() != null) {
                text.setText(item.getRemark());
            }

            modifierGroupsLayout.addView(instructionsRowView);
            filterSecondLayoutHeightChange = false;
            modGroupsView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }
    }

    /**
     * Appends a header row and a list for one group to modifierGroupsLayout. The order of the
     * calls sets the order on screen.
     */
    public void createModifiersList(ModifierGroup modifierGroup) {
        Log.v(TAG, "createModifiersList(...)");

        List<Object> iterables = new ArrayList<Object>();

        Log.d(TAG, "Preparing view for " + modifierGroup.getModifierGroupName());
        LayoutInflater vi = getLayoutInflater();
        View modifierGroupRowView = vi.inflate(R.layout.modifier_group_row, null);

        Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        TextView itemName = (TextView) modifierGroupRowView.findViewById(R.id.modifier_group_name);
        boolean isAllowClose = modifierGroup.isAllowClose();
        Log.d(TAG, "isAllowClose: " + isAllowClose);
        int repeatTimes = modifierGroup.getRepeatTimes();
        String modifierPrefix;
        // Examples: allowClose with repeatTimes 2 gives "CHOOSE UP TO 2 ", without allowClose it
        // gives "CHOOSE 2 ", and repeatTimes 0 gives "CHOOSE ANY " either way.
        if (isAllowClose == true) {
            if (repeatTimes == 0) {
                modifierPrefix = "CHOOSE ANY ";
            } else {
                modifierPrefix = "CHOOSE UP TO " + repeatTimes + " ";
            }
        } else {
            if (repeatTimes == 0) {
                modifierPrefix = "CHOOSE ANY ";
            } else {
                modifierPrefix = "CHOOSE " + repeatTimes + " ";
            }
        }

        itemName.setText(modifierPrefix + modifierGroup.getModifierGroupName());
        itemName.setTypeface(tf);

        View modifierListView = vi.inflate(R.layout.modifier_list, null);
        ListView modifiersList = (ListView) modifierListView.findViewById(R.id.modifiers_list);

        modifierGroupsLayout.addView(modifierGroupRowView);
        for (MenuLineItemWithModifiers modifier : modifierGroup.getModifiers()) {
            // Sets the price on the modifier's own product object, so the zero price stays on the
            // shared objects after this method returns.
            if (modifierGroup.isIgnorePrice() == true) {
                modifier.getProduct().setPricePerUnit(new BigDecimal(0));
            }

            iterables.add(modifier);
        }

        // The field keeps only the adapter of the most recently built group.
        this.menuListAdapter = new MenuListAdapter(this, R.layout.modifier_items_row, iterables, store);
        modifiersList.setAdapter(this.menuListAdapter);
        // Gives the list a fixed height that fits all its rows, since it sits among other views
        // inside modifierGroupsLayout.
        setListViewHeightBasedOnChildren(modifiersList);
        modifierGroupsLayout.addView(modifierListView);
        menuListAdapter.notifyDataSetChanged();

        if (getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM_WITH_MODIFIERS.name()) != null) {
        }
    }

    // determineGroupSatisfaction() needs to be checking to make certain 'DONE' button and '+' button on item should be active/disabled. 

    private void determineGroupsSatisfaction() {
        Log.v(TAG, "determineGroupsSatisfaction()");

        // Each group's quantities are summed, the group is marked satisfied or not and its
        // modifiers get a button state, and isDone ends up as the AND of all groups. For launches
        // from a plain line item, a zero item quantity also blocks done.
        boolean isDone = true;
        for (ModifierGroup modifierGroup : this.menuLineItemWithModifiers.getModifierGroups()) {
            boolean isAllowClose = modifierGroup.isAllowClose();
            int repeatTimes = modifierGroup.getRepeatTimes();
            boolean disableAddButton = false;

            BigDecimal totalInGroup = new BigDecimal(0);
            for (MenuLineItemWithModifiers modifier : modifierGroup.getModifiers()) {
                totalInGroup = totalInGroup.add(modifier.getQuantity());
            }

            Log.d(TAG, "totalInGroup: " + totalInGroup);

            // Examples: repeatTimes 0 is always satisfied with no cap. With allowClose and
            // repeatTimes 3, the group is satisfied at any total and capped at a total of 3 or
            // more. Without allowClose and repeatTimes 2, a total of 1 or 3 is unsatisfied, and
            // only 2 is satisfied and capped. A negative value keeps the group's previous
            // satisfied state and leaves it uncapped.
            if (repeatTimes == 0) {
                modifierGroup.setSatisfied(true);
            } else if (repeatTimes > 0) {

                if (isAllowClose == true) {
                    modifierGroup.setSatisfied(true);
                    if (totalInGroup.intValue() >= repeatTimes) {
                        disableAddButton = true;
                    } else {
                        disableAddButton = false;
                    }
                } else {
                    if (totalInGroup.intValue() == repeatTimes) {
                        modifierGroup.setSatisfied(true);
                        disableAddButton = true;
                    } else {
                        modifierGroup.setSatisfied(false);
                        disableAddButton = false;
                    }
                }

            }

            // Every modifier in the group gets state 1 when the cap is reached and state 3
            // otherwise.
            if (disableAddButton == true) {
                for (MenuLineItemWithModifiers modifier : modifierGroup.getModifiers()) {
                    modifier.setButtonState(1);
                }
            } else {
                for (MenuLineItemWithModifiers modifiers : modifierGroup.getModifiers()) {
                    modifiers.setButtonState(3);
                }
            }

            Log.d(TAG, modifierGroup.getModifierGroupName() + " is Satisfied? - " + modifierGroup.isSatisfied());

            isDone &= modifierGroup.isSatisfied();
        }

        // topSubtractButton is assigned only when the launch carried a plain line item, so both
        // quantity checks require that extra. A quantity of zero disables − and blocks done.
        if ((getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM.name()) != null) && (menuLineItem.isHasModifiers() == true)) {
            isDone &= !(menuLineItemWithModifiers.getQuantity().equals(BigDecimal.ZERO));

            if (menuLineItemWithModifiers.getQuantity().equals(BigDecimal.ZERO)) {
                topSubtractButton.setEnabled(false);
            } else {
                topSubtractButton.setEnabled(true);
            }
        }

        if ((getIntent().getExtras().getString(Inbound.MENU_LINE_ITEM.name()) != null) && (menuLineItem.isHasModifiers() != true)) {
            isDone &= !(menuLineItem.getQuantity().equals(BigDecimal.ZERO));

            if (menuLineItem.getQuantity().equals(BigDecimal.ZERO)) {
                topSubtractButton.setEnabled(false);
            } else {
                topSubtractButton.setEnabled(true);
            }
        }

        Log.d(TAG, "is Done? - " + isDone);

        if (isDone) {
            enableDoneButtons();
        } else {
            disableDoneButtons();
        }

        Log.v(TAG, "Returning from determineGroupsSatisfaction()");
    }

    /**
     * The height is the top and bottom padding plus 76dp for each non-null row view. For example,
     * 3 rows with no padding, where dpToPx(76) returns 152, give 456 px.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        Log.v(TAG, "setListViewHeightBasedOnChildren(...)");

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The row view is built only to check it is not null; its own measured height is not
            // used.
            View listItem = listAdapter.getView(i, null, listView);
            if (listItem != null) {
                totalHeight += ImageService.dpToPx(76.0f, this);
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void orderUpdated() {
        Log.v(TAG, "orderUpdated()");
    }

    @Override
    public void updateState() {
        Log.v(TAG, "updateState()");
        this.determineGroupsSatisfaction();
    }

    /**
     * Both buttons are checked for null: the top one exists only for plain-line-item launches, and
     * the bottom one only after onResume has built the modifier-item branch.
     */
    private void enableDoneButtons() {
        Log.v(TAG, "enableDoneButtons()");

        if (topDoneButton != null) {
            topDoneButton.setEnabled(true);
        }

        if (bottomDoneButton != null) {
            bottomDoneButton.setEnabled(true);
        }
    }

    private void disableDoneButtons() {
        Log.v(TAG, "disableDoneButtons()");

        if (topDoneButton != null) {
            topDoneButton.setEnabled(false);
        }

        if (bottomDoneButton != null) {
            bottomDoneButton.setEnabled(false);
        }
    }

    /**
     * Has the View-parameter signature of a click handler. In editing mode it only closes this
     * screen; otherwise it opens order confirmation and closes this screen.
     */
    public void reviewOrder(View v) {
        Log.v(TAG, "reviewOrder(...)");	

        if (editing) {
            finish();
        } else {
            startConfirmOrderActivity();
        }
    }

    private void startConfirmOrderActivity() {
        Intent intent = new Intent(this, ConfirmOrderActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns the first image whose resolution equals the requested string exactly, or null when
     * none matches, including for an empty list.
     */
    private Image getImage(List<Image> images, String resolution) {
        Log.v(TAG, "getImage(...)");	

        for (Image image : images) {
            if (image.getResolution().equals(resolution)) {
                return image;
            }
        }
        return null;
    }

    /**
     * Called only by the layout listener, which is registered only after the instructions row is
     * added, so the text field lookup below finds that row.
     */
    private void hideProductDetails(boolean hide) {
        Log.v(TAG, "showHideProductDetails()");
        RelativeLayout productDetailsLayout = (RelativeLayout) findViewById(R.id.product_details_relative_layout);

        if (hide) {
            Log.d(TAG, "Hiding product details section");
            productDetailsLayout.setVisibility(View.GONE);

            // after we hide the top section, layout changes as well. So we need a flag to always filter out the 2nd
            // onglobal layout trigger after top section is hidden
            filterSecondLayoutHeightChange = true;
        } else {
            Log.d(TAG, "Showing product details section");
            productDetailsLayout.setVisibility(View.VISIBLE);

            // Showing the header again copies the typed instructions onto both objects as the
            // remark, so the text is kept even before done is tapped.
            EditText instructions = (EditText) modifierGroupsLayout.findViewById(R.id.special_instructions_text);
            menuLineItemWithModifiers.setRemark(instructions.getText().toString());
            menuLineItem.setRemark(instructions.getText().toString());
        }
    }

}
