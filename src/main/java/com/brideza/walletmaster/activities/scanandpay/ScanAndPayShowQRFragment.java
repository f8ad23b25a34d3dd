/*
 * Shows one gift card: its friendly name, its card number and a QR code built from the logged-in
 * consumer id, the card id and the card number, sized by the screen size passed in. If encoding
 * fails, it shows error text and a cross image instead. The card and size are stored in the
 * fragment arguments, and onCreateView reads them back from there, so a fragment re-created by the
 * framework shows the same card. Each time the view is created it also reports a screen view and a
 * scan event to analytics.
 */
package com.brideza.walletmaster.activities.scanandpay;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.brideza.walletmaster.QRCodeEncoder.QRCodeEncoder;
import com.brideza.walletmaster.R;
import com.brideza.walletmaster.domain.PaymentMethod;
import com.brideza.walletmaster.service.HaloServices;
import com.brideza.walletmaster.utils.Fonts;
import com.brideza.walletmaster.utils.WalletMasterApplication;

public class ScanAndPayShowQRFragment extends Fragment {

    private final String TAG = getClass().getName();

    /**
     * Filled by the two-argument constructor and then overwritten from the arguments in
     * onCreateView.
     */
    private PaymentMethod giftCardToEncode;
    private int screenSize;

    /**
     * Used by the framework to re-create the fragment; card and size then come from the arguments.
     */
    public ScanAndPayShowQRFragment() {
    }

    /**
     * Card and size are held in plain fields set by this constructor, and kept in the fragment
     * arguments for re-creation.
     */
    public ScanAndPayShowQRFragment(PaymentMethod giftCard, int screenSize) {

        giftCardToEncode = giftCard;

        this.screenSize = screenSize;

        Bundle arguments = new Bundle();
        // Storing the card with putSerializable requires PaymentMethod to be Serializable.
        arguments.putSerializable("GIFT_CARD", giftCard);
        arguments.putInt("SCREEN_SIZE", screenSize);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView(...)");

        // Reading from the arguments here works for both constructors, including the no-argument
        // one the framework uses.
        giftCardToEncode = (PaymentMethod) getArguments().getSerializable("GIFT_CARD");
        screenSize = getArguments().getInt("SCREEN_SIZE");
        
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.scan_and_pay_display_qr_fragment, container, false);

        Typeface semi_bold = Fonts.getTypeface(Fonts.Weight.SEMI_BOLD, false);
        Typeface normal = Fonts.getTypeface(Fonts.Weight.NORMAL, false);

        TextView qrCode_card_number_title_textView = (TextView) rootView.findViewById(R.id.QRCode_card_number_title_textView);
        qrCode_card_number_title_textView.setTypeface(normal);
        qrCode_card_number_title_textView.setText(giftCardToEncode.getFriendlyName());

        TextView qrCode_card_number_value_textView = (TextView) rootView.findViewById(R.id.QRCode_card_number_value_textView);
        qrCode_card_number_value_textView.setTypeface(semi_bold);
        qrCode_card_number_value_textView.setText(giftCardToEncode.getCardNumber());


        ImageView qrCodeImageView = (ImageView) rootView.findViewById(R.id.QRCode_imageView);


        // The payload joins the consumer id, card id and card number; for example, consumer 7,
        // card 42 and number 1234 give %{"id":7,"pId":42}?;1234?.
        Bitmap bitmap = generateQRCodeFromText("%{\"id\":"
                                                + HaloServices.getInstance().getAuthenticationService().loggedInConsumer().getId()
                                                + ",\"pId\":"
                                                + giftCardToEncode.getId()
                                                + "}?;"
                                                + giftCardToEncode.getCardNumber()
                                                + "?",
                                                screenSize);


        // A null bitmap means the encoder threw a WriterException.
        if (bitmap != null) {
           qrCodeImageView.setImageBitmap(bitmap);
        }
        else {
            TextView qrCode_error_textView = (TextView) rootView.findViewById(R.id.QRCode_error_textView);
            qrCode_error_textView.setVisibility(View.VISIBLE);
            qrCode_error_textView.setText(getString(R.string.label_qr_error));
            qrCodeImageView.setImageDrawable(getResources().getDrawable(R.drawable.error_cross));
        }


        ((WalletMasterApplication)getActivity().getApplication()).reportScreenToGoogleAnalytics(
                                     this.getString(R.string.ga_screen_scan_pay_scan));

        ((WalletMasterApplication)getActivity().getApplication()).reportEventToGoogleAnalytics(
                                    this.getString(R.string.ga_event_category_scan_pay),
                                    this.getString(R.string.ga_event_action_scan),
                                    null);

        return rootView;
    }

    /**
     * Passes the text, the "TEXT_TYPE" string, the QR format name and screenSize to the encoder.
     * It returns the bitmap, or null when encoding throws a WriterException, which is logged.
     */
    private Bitmap generateQRCodeFromText(String qrInputText, int screenSize) {

        Log.v(TAG, "generateQRCodeFromText(...)");

        Bitmap bitmap = null;

        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrInputText,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                screenSize);

        try {
            bitmap = qrCodeEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            Log.e(TAG, e.getMessage());
        }

        return bitmap;
    }
}
