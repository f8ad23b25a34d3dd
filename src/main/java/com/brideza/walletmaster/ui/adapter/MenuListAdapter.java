/*
 * Binds a mixed list of menu categories, menu line items, items with modifiers, cart order lines
 * and charges to Android list rows. getView picks the row builder by runtime type and by which
 * constructor created the adapter. The menu constructor stores an AbstractMenuActivity and serves
 * menu and cart rows; the order-details constructor stores a NativeOrderDetailsActivity, sets
 * orderDetailsFlag and serves only order lines and charges. Button handlers change quantities
 * through the order service on the session's current order, then rebind the list or tell the
 * activity to refresh. buildModifiersList walks nested modifiers recursively, either collecting
 * indented text or adding one row per modifier to a layout.
 */
package com.brideza.walletmaster.ui.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideza.walletmaster.R;
import com.brideza.walletmaster.activities.abstracts.AbstractMenuActivity;
import com.brideza.walletmaster.activities.menu.ProductActivity;
import com.brideza.walletmaster.activities.menu.SubCategoryActivity;
import com.brideza.walletmaster.activities.order.NativeOrderDetailsActivity;
import com.brideza.walletmaster.domain.Charge;
import com.brideza.walletmaster.domain.MenuCategory;
import com.brideza.walletmaster.domain.MenuLineItem;
import com.brideza.walletmaster.domain.MenuLineItemWithModifiers;
import com.brideza.walletmaster.domain.Order;
import com.brideza.walletmaster.domain.OrderLineItem;
import com.brideza.walletmaster.domain.Store;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.utils.ConsumerSession;
import com.brideza.walletmaster.utils.Fonts;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuListAdapter extends ArrayAdapter<Object>{
    /**
     * The same list handed to the ArrayAdapter superclass; getView reads each row's object from it
     * by index.
     */
    List<Object> items;
	
    /**
     * True only when the order-details constructor ran; getView then renders only OrderLineItem
     * and Charge rows.
     */
    private boolean orderDetailsFlag = false;
    /**
     * Set only by the menu constructor and null in order-details mode, so the menu row builders
     * depend on the adapter having been built with the menu constructor.
     */
    private AbstractMenuActivity activity;
    
    /**
     * Set only by the order-details constructor; buildModifiersList checks it to decide whether it
     * can inflate modifier rows at all.
     */
    private NativeOrderDetailsActivity nativeOrderDetailsActivity;
    
    /**
     * Runtime class name, used as the tag for every Log call here.
     */
    private final String TAG = this.getClass().getName();
    
    /**
     * Menu mode: rows are categories, menu items and cart order lines, and clicks start activities
     * from the given AbstractMenuActivity.
     */
    public MenuListAdapter(AbstractMenuActivity activity, int textViewResourceId,
    		List<Object> items, Store store) {
        super(activity, textViewResourceId, items);
        this.items = items;
        this.activity = activity;
    }

    
    /**
     * Order-details mode: rows show a placed order's lines and charges for display, with no
     * quantity buttons wired.
     */
    public MenuListAdapter(NativeOrderDetailsActivity activity, int textViewResourceId,
    		List<Object> items) {
        super(activity, textViewResourceId, items);
        this.items = items;
        this.nativeOrderDetailsActivity = activity;
        orderDetailsFlag = true;
    }

    
    /**
     * Picks a builder by mode and runtime type; an object that matches no branch yields a null
     * view. MenuLineItemWithModifiers is tested before MenuLineItem, so if it is a subtype of
     * MenuLineItem it still reaches its own builder.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
    	Object object = items.get(index);
    	View v = null;
    	
    	if(orderDetailsFlag) {
    		if(object instanceof OrderLineItem) {
    			v = getOrderDetailsListView((OrderLineItem) object, convertView);
    		} else if(object instanceof Charge) {
    			v = getChargesListView((Charge) object, convertView);
    		}
    	} else {
    		if(object instanceof MenuLineItemWithModifiers) {
        		v = getMenuLineItemWithModifiersListItemView((MenuLineItemWithModifiers) object, convertView);
        	} else if (object instanceof MenuLineItem) {
        		v = getMenuLineItemListItemView((MenuLineItem) object, convertView);
    		} else if (object instanceof MenuCategory) {
    			v = getMenuCategoryListItemView((MenuCategory) object, convertView);
    		} else if(object instanceof OrderLineItem) {
    			v = getOrderLineItemListItemView((OrderLineItem) object, convertView);
    		}
    	}
    	return v;
    }
    

    /**
     * Builds a charge row from the purchase-history layout, inflating a new view on each call
     * rather than reusing v; an amount of 2.5 shows as $2.50.
     */
    private View getChargesListView(final Charge charge, final View v) {
    	LayoutInflater vi = nativeOrderDetailsActivity.getLayoutInflater();
    	View view = vi.inflate(R.layout.purchase_history_items_row, null);
    	
    	Typeface semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);

		TextView chargeName = (TextView) view.findViewById(R.id.menuItemName);
		chargeName.setText(charge.getName());
		chargeName.setTypeface(semi_bold);
		
		TextView chargeAmount = (TextView) view.findViewById(R.id.menuItemPrice);
    	NumberFormat numberFormat = new DecimalFormat("0.00");
		chargeAmount.setText("$"+numberFormat.format(charge.getAmount()));
		chargeAmount.setTypeface(semi_bold);
		
    	return view;
    }
    

	/**
	 * Builds a display-only order-detail row: the name gets a quantity prefix only above one, e.g.
	 * 3 x Name, and the price cell holds the line total, e.g. 4.00 times 3 shows $12.00.
	 */
	private View getOrderDetailsListView(OrderLineItem orderLineItem, View v) {
    	NumberFormat numberFormat = new DecimalFormat("0.00");
    	LayoutInflater vi = nativeOrderDetailsActivity.getLayoutInflater();
        View view = vi.inflate(R.layout.purchase_history_items_row, null);
        
        LinearLayout modifiersListLinearLayout = (LinearLayout)view.findViewById(R.id.modifiersListLinearLayout);
        
    	Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
    	 
		TextView itemName = (TextView) view.findViewById(R.id.menuItemName);
		itemName.setTypeface(normal);
		
		if(orderLineItem.getQuantity().compareTo(BigDecimal.ONE)>0) {
			itemName.setText(orderLineItem.getQuantity() + " x "+orderLineItem.getProductName());
		} else {
			itemName.setText(orderLineItem.getProductName());
		}
		
		TextView menuItemPrice = (TextView) view.findViewById(R.id.menuItemPrice);
		menuItemPrice.setTypeface(normal);
		menuItemPrice.setText("$"+numberFormat.format(orderLineItem.getPrice().multiply(orderLineItem.getQuantity())));
		BigDecimal modifiersTotal = new BigDecimal(0);

		// Show the remark in its own row
		if(orderLineItem.getRemark()!=null) {
			final LinearLayout remarkLinearLayout = (LinearLayout)view.findViewById(R.id.remarkLinearLayout);
            // The remark row is added only when the inflated layout has a remark container to hold
            // it.
            if (remarkLinearLayout != null && vi!=null) {
                final View remarkView = vi.inflate(R.layout.purchase_history_instructions_row, null);
                TextView remarkText = (TextView)remarkView.findViewById(R.id.remarkText);
                remarkText.setTypeface(normal, Typeface.ITALIC);
                remarkText.setText(orderLineItem.getRemark());
                remarkLinearLayout.addView(remarkView);
            }
		}
		// Modifier rows are appended under the item with parentQuantity set to the line quantity,
		// so each modifier's printed price is scaled by how many of the item were ordered.
		if(orderLineItem.getModifiers().size()>0) {
			int modifierLevel = 0;
			
			buildModifiersList(orderLineItem, modifierLevel, new ArrayList<String>(), modifiersTotal, modifiersListLinearLayout, orderLineItem.getQuantity());

		}
		
		return view;
	}

    private View getMenuLineItemListItemView(final MenuLineItem menuLineItem, View convertView) {
    	
    	// The session order is read once when the row is bound; the click handlers below capture
    	// this reference instead of reading the session again on each click.
    	final Order order = ConsumerSession.getInstance().getOrder();
    	
        boolean hasModifiers = menuLineItem.isHasModifiers();
        String description = null;
        

        // description is null at this point, so the base builder hides the description text.
        View v = setupBaseQuantifiableListItemView(menuLineItem, menuLineItem.getQuantity(), description, convertView);
        
        // With ordering enabled, an available quantity of zero turns the row into an out-of-stock
        // row; otherwise the selector is shown and the message hidden, which also resets a
        // recycled row that was out of stock.
        if(HaloServices.getInstance().getPreferencesService().isOrderingEnabled()) {
	        if(menuLineItem.getAvailableQuantity().compareTo(new Float(0))==0) {
	        	v.findViewById(R.id.quantity_selector).setVisibility(RadioGroup.GONE);
	        	v.findViewById(R.id.out_of_stock_message).setVisibility(TextView.VISIBLE);
	            RelativeLayout rowLayout = (RelativeLayout) v.findViewById(R.id.menu_items_row_button);
	            
	            // An empty listener replaces any listener left on a recycled row, so tapping an
	            // out-of-stock row does nothing.
	            rowLayout.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
	            	}
	            });
	            // If out of stock, return here
	            return v;
	        } else {
	        	v.findViewById(R.id.quantity_selector).setVisibility(RadioGroup.VISIBLE);
	        	v.findViewById(R.id.out_of_stock_message).setVisibility(TextView.GONE);
	        }
        } else {
        	// With ordering disabled only the selector is hidden; the button listeners below are
        	// still attached.
        	v.findViewById(R.id.quantity_selector).setVisibility(RadioGroup.GONE);
        	
        }
    	Button addButton = (Button) v.findViewById(R.id.add_item);
        Button subtractButton = (Button) v.findViewById(R.id.subtract_item);
        // Subtract is enabled only for a positive quantity; compareTo ignores scale, so 0.00 also
        // counts as zero.
        if(menuLineItem.getQuantity().compareTo(new BigDecimal(0))>0) {
    		subtractButton.setEnabled(true);        
    	} else {
    		subtractButton.setEnabled(false);
    	}
        RelativeLayout rowLayout = (RelativeLayout) v.findViewById(R.id.menu_items_row_button);
        
        // Tapping the row opens the product screen for this item whether or not it has modifiers.
        rowLayout.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		Log.d(TAG, "row onClick(...)"+ menuLineItem.getProduct().getProductName());
        		ProductActivity.startNewInstance(activity, menuLineItem);        	}
        });
        // An item with modifiers is configured on the product screen, so add opens that screen and
        // subtract only shows an informational dialog whose OK button does nothing further.
        if(hasModifiers) {
	        addButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Log.d(TAG, "add onClick(...)"+ menuLineItem.getProduct().getProductName());
	        		ProductActivity.startNewInstance(activity, menuLineItem);
	        	}
	        });
        	subtractButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	Log.d(TAG, "subtractButton click");

		        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		        	builder.setMessage(R.string.subtract_button_alert_dialog_message)
		        		.setTitle(R.string.subtract_button_alert_dialog_title);
		        	
		        	// Add the OK button
		        	builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	               // User clicked OK button
		        	           }
		        	       });
		        	
		        	// Create the AlertDialog
		        	AlertDialog dialog = builder.create();
		        	dialog.show();
		        	
		        }
	        });
        } else {
        	
	        // Without modifiers the quantity changes in place: the order service updates the item,
	        // notifyDataSetChanged rebinds the rows so the new count shows, and orderUpdated lets
	        // the activity refresh its order state.
	        addButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
                    Log.d(TAG, "add item onClick(...)"+ menuLineItem.getProduct().getProductName());
		        	HaloServices.getInstance().getOrderService().incrementQuantity(menuLineItem, order);
		        	notifyDataSetChanged();
		        	activity.orderUpdated();
		        	
		        }
	        });
        	subtractButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
                    Log.d(TAG, "subtract item onClick(...)"+ menuLineItem.getProduct().getProductName());
		        	// Decrements only while the quantity is positive, so taps at zero change
		        	// nothing.
		        	if(menuLineItem.getQuantity().longValue()>0) {
		        		HaloServices.getInstance().getOrderService().decrementQuantity(menuLineItem, order);
		        		notifyDataSetChanged();
		    	    	activity.orderUpdated();
		        	}
		        	
		        }
	        });
        }
        
    	return v;
    }
    
    
	/**
	 * Builds a row for an item tied to modifiers, inflating a fresh modifier_items_row on each
	 * call so nothing from a recycled view carries over. Its handlers refresh through
	 * activity.updateState rather than orderUpdated.
	 */
	private View getMenuLineItemWithModifiersListItemView(final MenuLineItemWithModifiers menuLineItemWithModifiers, View v) {
        String description = null;
        

        View view = setupBaseQuantifiableModifiersView(menuLineItemWithModifiers, menuLineItemWithModifiers.getQuantity(), description, v);
        // At zero availability the selector is hidden and no buttons are wired; there is no early
        // return here, but the else branch holds all the remaining wiring.
        if(menuLineItemWithModifiers.getAvailableQuantity().compareTo(new Float(0))==0) {
        	view.findViewById(R.id.quantity_selector).setVisibility(RadioGroup.GONE);
        	view.findViewById(R.id.out_of_stock_message).setVisibility(TextView.VISIBLE);
            RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.menu_items_row_button);
            
            rowLayout.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        	}
            });
        } else {
        	view.findViewById(R.id.quantity_selector).setVisibility(RadioGroup.VISIBLE);
        	view.findViewById(R.id.out_of_stock_message).setVisibility(TextView.GONE);
        	
        	Button addButton = (Button) view.findViewById(R.id.add_item);
            Button subtractButton = (Button) view.findViewById(R.id.subtract_item);
            // intValue truncates, so a quantity of 0.5 counts as zero here and subtract stays
            // disabled with no listener attached.
            if(menuLineItemWithModifiers.getQuantity().intValue() == 0) {
            	subtractButton.setEnabled(false);
            } else {
            	subtractButton.setEnabled(true);
            	
            	subtractButton.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) {
                        Log.d(TAG, "subtract onClick(...), product = "+ menuLineItemWithModifiers.getProduct().getProductName());
	        			HaloServices.getInstance().getOrderService().decrementModifierQuantity(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
	        			notifyDataSetChanged();
	        			activity.updateState();
	        	}
	        });
            }
            
            RelativeLayout rowLayout = (RelativeLayout) view.findViewById(R.id.menu_items_row_button);
            // With modifiers, tapping the row sets the static ProductActivity.productId and then
            // opens the product screen.
            if(menuLineItemWithModifiers.isHasModifiers()) {
            	rowLayout.setOnClickListener(new View.OnClickListener() {
    	        	public void onClick(View v) {
    	        		// The static productId is set before launching, so it
    	        		// holds this product when ProductActivity starts.
    	        		ProductActivity.productId=menuLineItemWithModifiers.getProduct().getProductId();
                        ProductActivity.startNewInstance(activity, menuLineItemWithModifiers);
    	        	}
    	        });
            	
            	// Button states 0 and 1 hide the arrow and make the row unclickable.
            	// setClickable(false) has to come after setOnClickListener, because Android's
            	// setOnClickListener marks the view clickable again.
            	if(menuLineItemWithModifiers.getButtonState() == 0 || menuLineItemWithModifiers.getButtonState() == 1) {
            		rowLayout.findViewById(R.id.imageView1).setVisibility(View.INVISIBLE);
            		rowLayout.setClickable(false);
            	} else {
            		rowLayout.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
        			rowLayout.setClickable(true);
            	}
            	
		        // States 0 and 1 also disable add. Otherwise add opens the product screen to
		        // configure a first unit when the quantity is 0, and increments in place once at
		        // least one unit exists.
		        if(menuLineItemWithModifiers.getButtonState() == 0 || menuLineItemWithModifiers.getButtonState() == 1) {
		        	// Disable Add button
		        	addButton.setEnabled(false);
		        } else {
			        addButton.setEnabled(true);
			        if(menuLineItemWithModifiers.getQuantity().intValue() == 0) {
			        	addButton.setOnClickListener(new View.OnClickListener() {
			    	        public void onClick(View v) {
                                Log.d(TAG, "add onClick(...) hasModifiers, quantity=0, product = "+ menuLineItemWithModifiers.getProduct().getProductName());
			    	        	ProductActivity.productId=menuLineItemWithModifiers.getProduct().getProductId();		    	        	
		    	        		ProductActivity.startNewInstance(activity, menuLineItemWithModifiers);
			    	        	
			    	        }
				        });
			        } else {
			        	addButton.setOnClickListener(new View.OnClickListener() {
			    	        public void onClick(View v) {
                                Log.d(TAG, "add onClick(...) hasModifiers, product = "+ menuLineItemWithModifiers.getProduct().getProductName());
                                HaloServices.getInstance().getOrderService().incrementModifierQuantity(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
		    	        		notifyDataSetChanged();
		    		        	activity.updateState();
			    	        	
			    	        }
				        });
			        }
		        }
            } else {
            	// No Modifiers
            	if(menuLineItemWithModifiers.getButtonState() == 0 || menuLineItemWithModifiers.getButtonState() == 1) {
            		addButton.setEnabled(false);
		        } else {
		        	addButton.setEnabled(true);
		        	addButton.setOnClickListener(new View.OnClickListener() {
		    	        public void onClick(View v) {
                            Log.d(TAG, "add onClick(...), noModifiers product = "+ menuLineItemWithModifiers.getProduct().getProductName());
                            HaloServices.getInstance().getOrderService().incrementModifierQuantity(menuLineItemWithModifiers, ConsumerSession.getInstance().getOrder());
		    	        	notifyDataSetChanged();
		    	        	activity.updateState();
		    	        	
		    	        }
			        });
            	}
            }
        }
        
    	return view;
    }

	
	/**
	 * Text-only form: with no layout no rows are inflated, names from every nesting level go into
	 * the one list, and the scale stays 1.
	 */
	private BigDecimal buildModifiersList(OrderLineItem orderLineItem, int modifierLevel, List<String> modifierNamesList,
                                          BigDecimal modifiersTotal) {
		return buildModifiersList(orderLineItem, modifierLevel, modifierNamesList, modifiersTotal, null, new BigDecimal(1));
	}

    /**
     * Walks orderLineItem's modifiers depth first. For each one it adds an indented text line to
     * modifierNamesList and, when both a layout and an inflater exist, a row to linearLayout, then
     * recurses into that modifier's own modifiers one level deeper. It returns modifiersTotal
     * plus, for each modifier, price times quantity plus its descendants' amounts; e.g. starting
     * from 0, a modifier at 1.00 x 2 with a child at 0.50 x 1 returns 2.50.
     */
    private BigDecimal buildModifiersList(OrderLineItem orderLineItem, int modifierLevel, List<String> modifierNamesList,
    			BigDecimal modifiersTotal, LinearLayout linearLayout, BigDecimal parentQuantity) {
        Log.v(TAG, "buildModifiersList(...)"+orderLineItem.getProductName()+", level: "+modifierLevel +", modifiersTotal: "+modifiersTotal);
    	
    	NumberFormat format = new DecimalFormat("$0.00");
    	
    	// The inflater exists only in order-details mode, so in menu mode no rows are inflated
    	// even when a layout is passed.
    	LayoutInflater vi = null;
    	if(nativeOrderDetailsActivity!=null) {
    		vi = nativeOrderDetailsActivity.getLayoutInflater();
    	}
    	
    	Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
    	 
		for(OrderLineItem modifier : orderLineItem.getModifiers()) {
			BigDecimal modifierAmount = new BigDecimal(0);
			
			// The indent is three spaces per level: level 0 has none and level 2 has six.
			StringBuffer outputBuffer = new StringBuffer(modifierLevel*3);
			for(int i=0; i<modifierLevel*3; i++) {
				outputBuffer.append(" ");
			}
			String spaces = outputBuffer.toString();
            // Quantities above one get a prefix, e.g. 2 x Name  $0.50; the price in this text is
            // the unit price, not scaled by quantity.
            if(modifier.getQuantity().compareTo(BigDecimal.ONE)>0) {
				modifierNamesList.add(spaces+modifier.getQuantity() + " x " + modifier.getProductName() +"  "+format.format(modifier.getPrice()) +"\n");
			} else {
				modifierNamesList.add(spaces+modifier.getProductName() +"  "+format.format(modifier.getPrice())+"\n");
			}
			// This modifier's own amount, price times quantity, seeds the running total that the
			// child call starts from.
			modifierAmount=modifierAmount.add(modifier.getPrice().multiply(modifier.getQuantity()));
			if(linearLayout!=null && vi!=null) {
		        final View view = vi.inflate(R.layout.purchase_history_modifier_row, null);
		        
		        TextView modifierName = (TextView)view.findViewById(R.id.modifierName);
		        TextView modifierPrice = (TextView)view.findViewById(R.id.modifierPrice);
		        modifierName.setTypeface(normal);
		        if(modifier.getQuantity().compareTo(BigDecimal.ONE)>0) {
		        	modifierName.setText(spaces + modifier.getQuantity() + " x " + modifier.getProductName());
		        } else {
		        	modifierName.setText(spaces + modifier.getProductName());
		        }
		        // The row price is scaled by the modifier's quantity and by all ancestors'
		        // quantities: 0.50 x 2 under a line of 3 shows $3.00.
		        modifierPrice.setText(format.format(modifier.getPrice().multiply(modifier.getQuantity()).multiply(parentQuantity)));
		        modifierPrice.setTypeface(normal);
		        linearLayout.addView(view);
			}
			
			// With a layout, each child call gets its own new name list, since rows rather than
			// text are the output here, and the scale grows by this modifier's quantity.
			if(linearLayout!=null) {
			modifiersTotal=modifiersTotal.add(buildModifiersList(modifier, modifierLevel+1, new ArrayList<String>(), modifierAmount, linearLayout, parentQuantity.multiply(modifier.getQuantity())));
			} else {
				// Without a layout, children append to the same list and the scale stays 1. The
				// child call starts from modifierAmount, so the returned value already includes this
				// modifier's own amount.
				modifiersTotal=modifiersTotal.add(buildModifiersList(modifier, modifierLevel+1, modifierNamesList, modifierAmount, null, new BigDecimal(1)));
			}
		}
		return modifiersTotal;
	}
    
	/**
	 * This methods creates an OrderLineItem list view. The view has OrderLineItem product name, quantity, price and modifier list.
	 * 
	 * @param orderLineItem List item
	 * @param v View
	 * @return View
	 */
	private View getOrderLineItemListItemView(final OrderLineItem orderLineItem, View v) {
        // Cart line row in menu mode: modifiers are flattened through the text-only
        // buildModifiersList into a single description string.
        Log.v(TAG, "getOrderLineItemListItemView(...)");
    	final Order order = ConsumerSession.getInstance().getOrder();
    	
    	String description = null;
    	StringBuilder sb = new StringBuilder();
    	// All levels share modifierNamesList, so the lines come out in depth-first order, each
    	// carrying its indentation.
    	if(orderLineItem.getModifiers().size()>0) {
			List<String> modifierNamesList = new ArrayList<String>();
			int modifierLevel = 0;
			
			this.buildModifiersList(orderLineItem, modifierLevel, modifierNamesList, new BigDecimal(0));
			Iterator<String> iter = modifierNamesList.iterator();
			
			while(iter.hasNext()) {
				sb.append(iter.next());
			}
			
			description = sb.toString();
		}
    	
    	// Remove last "\n"
    	if(description!=null) {
    		// Each entry ends in a newline, so dropping the last character trims only the final
    		// one; description stays null when there are no modifiers.
    		description = description.substring(0, description.length()-1);
    	}
    	
        View row = setupBaseQuantifiableListOrderItemView(orderLineItem, orderLineItem.getQuantity(), description, v);
        
    	// Cart rows hide the arrow and ignore row taps; setupBaseQuantifiableListItemView shows
    	// the arrow again if this view is later recycled for a menu item.
    	row.findViewById(R.id.imageView1).setVisibility(View.GONE);
    	
    	RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.menu_items_row_button);
    	rowLayout.setClickable(false);
    	
    	final Button addButton = (Button) row.findViewById(R.id.add_item);
	 	 
        // Add increments through the order service and refreshes the activity; unlike the menu
        // handlers it does not call notifyDataSetChanged itself.
        addButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	HaloServices.getInstance().getOrderService().incrementOrderItemQuantity(orderLineItem, order);
	        	activity.orderUpdated();
	        	
	        }
        });
        
        Button subtract_item = (Button) row.findViewById(R.id.subtract_item);
        
        subtract_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // After decrementing, a quantity equal to zero (compareTo, so 0.00 matches too)
                // removes the line from the session order and from this adapter, so the row
                // disappears.
                HaloServices.getInstance().getOrderService().decrementOrderItemQuantity(orderLineItem, order);

                if (orderLineItem.getQuantity().compareTo(new BigDecimal(0))==0){
                    Log.d (TAG, "Removing "+orderLineItem.getProductName() + " with quantity = "+orderLineItem.getQuantity());
                    order.getOrderLineItems().remove(orderLineItem);
                    remove(orderLineItem);
                }
                activity.orderUpdated();
            }
        });



        
    	return row;
    }

    /**
     * Category row: a new view is inflated on each call, and tapping it opens SubCategoryActivity
     * for that category.
     */
    private View getMenuCategoryListItemView(final MenuCategory menuCategory, View v) {
    	
    	LayoutInflater vi = activity.getLayoutInflater();
        View view = vi.inflate(R.layout.menu_items_category_row, null);
        
    	Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
    	 
		TextView itemName = (TextView) view.findViewById(R.id.menuItemName);
		itemName.setText(menuCategory.getCategoryName());
		itemName.setTypeface(tf);
        
	 	final View pressable = view.findViewById(R.id.menu_items_category_row_button);
        pressable.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		SubCategoryActivity.startNewInstance(activity, menuCategory);
        	}
        });
        
    	return view;
    }

    	
    /**
     * Inflates a new menu_items_row on each call and ignores v. The price cell shows the unit
     * price, not price times quantity, and the quantity cell shows the BigDecimal's string form,
     * e.g. 2 or 2.0 depending on its scale.
     */
    private View setupBaseQuantifiableListOrderItemView(
    		OrderLineItem orderLineItem, BigDecimal quantity, String description, View v) {
    	LayoutInflater vi = activity.getLayoutInflater();
        View view = vi.inflate(R.layout.menu_items_row, null);
        
    	Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
    	 
		TextView itemName = (TextView) view.findViewById(R.id.menuItemName);
		itemName.setText(orderLineItem.getProductName());
		itemName.setTypeface(tf);
		
		TextView itemPrice = (TextView) view.findViewById(R.id.menuItemPrice);
		NumberFormat format = new DecimalFormat("0.00");
		itemPrice.setText("$"+format.format(orderLineItem.getPrice()));
		itemPrice.setTypeface(tf);
		
		TextView itemQty = (TextView) view.findViewById(R.id.item_quantity);
		itemQty.setText(""+quantity);
		itemQty.setTypeface(tf);
		
		// The remark view is made visible only when a remark exists; otherwise its visibility is
		// whatever the layout defines.
		if(orderLineItem.getRemark()!=null) {
			TextView specialInstructions = (TextView) view.findViewById(R.id.specialInstructions);
			specialInstructions.setText(orderLineItem.getRemark());
			specialInstructions.setTypeface(tf, Typeface.ITALIC);
			specialInstructions.setVisibility(View.VISIBLE);
		}
		
		TextView itemDesc = (TextView) view.findViewById(R.id.menuItemDesc);
		if(description!=null) {
			itemDesc.setText(description);
			itemDesc.setVisibility(View.VISIBLE);
		} else {
			itemDesc.setVisibility(View.GONE);
		}

        return view;
	}
    
    private View setupBaseQuantifiableListItemView(
    		MenuLineItem menuLineItem, BigDecimal quantity, String description, View v) {
    	// Reuse the recycled view only if it is a menu item row
    	View view;
    	// The check keys on menu_items_row_button, a view present in the rows this adapter
    	// inflates from menu_items_row. Because a reused row keeps its old state, every text field
    	// and the description visibility are set again below.
    	if(v==null || v.findViewById(R.id.menu_items_row_button)==null) {
	    	LayoutInflater vi = activity.getLayoutInflater();
	    	view = vi.inflate(R.layout.menu_items_row, null);
    	} else {
    		view = v;
    	}
    	Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
    	 
		TextView itemName = (TextView) view.findViewById(R.id.menuItemName);
		itemName.setText(menuLineItem.getProduct().getProductName());
		itemName.setTypeface(tf);
		
		TextView itemPrice = (TextView) view.findViewById(R.id.menuItemPrice);
		NumberFormat format = new DecimalFormat("0.00");
		itemPrice.setText("$"+format.format(menuLineItem.getProduct().getPricePerUnit()));
		itemPrice.setTypeface(tf);
		
		TextView itemQty = (TextView) view.findViewById(R.id.item_quantity);
		itemQty.setText(""+quantity);
		itemQty.setTypeface(tf);
		
		TextView itemDesc = (TextView) view.findViewById(R.id.menuItemDesc);
		if(description!=null) {
			itemDesc.setText(description);
			itemDesc.setVisibility(View.VISIBLE);
		} else {
			itemDesc.setVisibility(View.GONE);
		}

		// A recycled cart line row had its remark shown and its arrow hidden.
		view.findViewById(R.id.specialInstructions).setVisibility(View.GONE);
		view.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
        return view;
	}
    
	/**
	 * Sets the same fields as the menu item row but from modifier_items_row; v is ignored, so each
	 * call inflates a new view.
	 */
	private View setupBaseQuantifiableModifiersView(MenuLineItemWithModifiers menuLineItemWithModifiers, BigDecimal quantity, String description, View v) {
    	LayoutInflater vi = activity.getLayoutInflater();
        View view = vi.inflate(R.layout.modifier_items_row, null);
        
    	Typeface tf = Fonts.getTypeface(Fonts.Weight.NORMAL, false);
    	 
		TextView itemName = (TextView) view.findViewById(R.id.menuItemName);
		itemName.setText(menuLineItemWithModifiers.getProduct().getProductName());
		itemName.setTypeface(tf);
		
		TextView itemPrice = (TextView) view.findViewById(R.id.menuItemPrice);
		NumberFormat format = new DecimalFormat("0.00");
		itemPrice.setText("$"+format.format(menuLineItemWithModifiers.getProduct().getPricePerUnit()));
		itemPrice.setTypeface(tf);
		
		TextView itemQty = (TextView) view.findViewById(R.id.item_quantity);
		itemQty.setText(""+quantity);
		itemQty.setTypeface(tf);
		
		TextView itemDesc = (TextView) view.findViewById(R.id.menuItemDesc);
		if(description!=null) {
			itemDesc.setText(description);
			itemDesc.setVisibility(View.VISIBLE);
		} else {
			itemDesc.setVisibility(View.GONE);
		}
		
        return view;
	}
}
