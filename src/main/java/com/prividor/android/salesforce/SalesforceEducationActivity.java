/*
 * Shows the Salesforce education dialog layout through the InviteDialogActivity base, with one
 * button that only dismisses the dialog.
 */
package com.prividor.android.salesforce;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.prividor.android.R;
import com.prividor.android.activity.InviteDialogActivity;

public class SalesforceEducationActivity extends InviteDialogActivity {

  public static Intent createIntent(Context context){
    return new Intent(context,SalesforceEducationActivity.class);
  }

  @Override
  protected void setupViews() {
    // If the dialog does not hold the dialog_salesforce_education layout, findViewById returns
    // null and this call throws.
    dialog.findViewById(R.id.dialog_salesforce_education_button)
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.dialog_salesforce_education;
  }
}
