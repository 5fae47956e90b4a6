/*
 * Shows a contact screen whose rows each hand off to another app through an intent: a mail
 * chooser, the phone dialer, an SMS composer, a messaging-app link, or a web page shown in a
 * bottom sheet. onCreate wires every listener. The website row goes through
 * funBottomSheetDialogue, which shows a waiting dialog, loads the page into a WebView and
 * dismisses the dialog after three seconds. The activity finishes itself whenever it stops, so
 * switching to any launched app closes this screen.
 */
package com.elsatec.smartgateunlock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.elsatec.smartgateunlock.Utils.SmartDialogueBuilder;

import java.net.URLEncoder;

public class ContactUs extends AppCompatActivity {
    private LinearLayout btnEmail, btnCallUs, btnMessageUS, btnWhatsappUs, btnVisitWebsite;
    /**
     * This first instance is replaced by a newly styled dialog on each funBottomSheetDialogue
     * call.
     */
    private BottomSheetDialog webSheetDialog;
    private SmartDialogueBuilder smartDialogueBuilder;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        TextView toolbar_Title = findViewById(R.id.toolbar_title);
       
        webSheetDialog = new BottomSheetDialog(this);
        smartDialogueBuilder = new SmartDialogueBuilder(this);
        // The toolbar's navigation icon only closes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar_Title.setText("Contact Us");
        btnEmail = findViewById(R.id.btn_email_us);

        btnCallUs = findViewById(R.id.btn_call_us);
        btnMessageUS = findViewById(R.id.btn_messege_us);
        btnWhatsappUs = findViewById(R.id.btn_whatsapp_us);
        btnVisitWebsite=findViewById(R.id.idVisitWebsite);

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // EXTRA_EMAIL takes a String array of recipients. Setting the package narrows the
                // chooser to that single mail app.
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                Email.putExtra(Intent.EXTRA_SUBJECT, "Contacting Smart Gate Unlock via Mobile App");
                Email.putExtra(Intent.EXTRA_TEXT, "Send from my phone");
                Email.setType("text/html");
                Email.setPackage("com.google.android.gm");
                startActivity(Intent.createChooser(Email, "Send mail"));

            }
        });

        btnCallUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer pre-filled with the number, so no call
                // permission is needed. Uri.fromParts places the number in the tel URI without
                // manual escaping.
                String phone = getResources().getString(R.string.support_number);
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", phone, null));
                startActivity(intent);
            }
        });

        btnVisitWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                funBottomSheetDialogue("http://website.example/");
            }
        });

        btnMessageUS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The smsto URI picks the recipient, and the sms_body extra pre-fills the message
                // text.
                Uri uri = Uri.parse("smsto:03001234567");
                Intent smsSIntent = new Intent(Intent.ACTION_SENDTO, uri);
                smsSIntent.putExtra("sms_body", "Smart Gate Unlock");
                startActivity(smsSIntent);
            }
        });

        btnWhatsappUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The catch covers the checked exception declared by URLEncoder.encode. It also
                // absorbs the runtime failure thrown when no activity handles the intent, such as
                // when that package is missing. The empty msg encodes to an empty text parameter.
                try {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    String smsNumber = "+923001234567";
                    String msg = "";
                    String url = "https://api.whatsapp.com/send?phone=" + smsNumber + "&text=" + URLEncoder.encode(msg, "UTF-8");
                    i.setPackage("com.whatsapp");
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a fresh bottom sheet each time it is called, puts a WebView showing URL s inside it,
     * and covers the load with a waiting dialog.
     */
    private void funBottomSheetDialogue(String s) {

        runOnUiThread(() -> {

            webSheetDialog = new BottomSheetDialog(ContactUs.this, R.style.BottomSheetStyle);

            View bottomSheetView = LayoutInflater.from(ContactUs.this).inflate(R.layout.goto_weburl, findViewById(R.id.webview));

            webSheetDialog.getWindow().getEnterTransition();

            smartDialogueBuilder.WaitingDialog("Loading ...", false);
            WebView view = bottomSheetView.findViewById(R.id.loadUrl);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            view.setWebViewClient(new WebViewClient());
            view.loadUrl(s);

            // The dialog closes after a fixed 3000 ms, whether or not the page has finished
            // loading.
            new Handler().postDelayed(() -> {
                if (smartDialogueBuilder != null) {
                    smartDialogueBuilder.dismissDialog();
                }

            }, 3000);

            webSheetDialog.setContentView(bottomSheetView);
            webSheetDialog.show();

        });


    }

    /**
     * Finishing in onStop means the screen is not kept in the back stack once another app or
     * screen covers it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
