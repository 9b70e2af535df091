package com.obnetra.android.premium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obnetra.android.HomeM2M;
import com.obnetra.android.R;
import com.obnetra.android.ui.ScreenHeader;
import com.obnetra.android.ui.dialogs.aspect.QikActivity;

/**
 * Payment outcome screen whose Done button returns to the home activity.
 */
public class PaymentResult extends QikActivity {

    private ScreenHeader header;
    private TextView congrats;
    private TextView welcome;
    private TextView description;
    private Button doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting a window feature has to happen before setContentView, or Android throws once
        // the content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_result);

        header = (ScreenHeader)findViewById(R.id.header);
        header.initHeader(R.string.qik_premium);

        congrats = (TextView)findViewById(R.id.congrats);
        welcome = (TextView)findViewById(R.id.welcome);
        description = (TextView)findViewById(R.id.description);

        doneButton = (Button)findViewById(R.id.done);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() takes this screen off the back stack, so Back from the home screen does
                // not come back here.
                startActivity(new Intent(PaymentResult.this, HomeM2M.class));
                finish();
            }
        });

        // A missing "success" extra counts as failure, because the default is false.
        boolean success = getIntent().getBooleanExtra("success", false);

        // On success the layout text is left as it is; on failure the title and description change
        // and the welcome line is removed from the layout with GONE.
        if ( !success )
        {
            congrats.setText(R.string.payment_result_title_failed);
            welcome.setVisibility(View.GONE);
            description.setText(R.string.payment_result_description_failed);
        }
    }
}
