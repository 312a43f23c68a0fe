/*
 * Builds a read-only table of the live sync manager's state by reflection instead of from a
 * hand-written field list. onActivityCreated walks the manager's public methods and shows each
 * int, boolean or String getter by name with its current value. It also keeps the method that
 * returns a SyncState. It then walks that state's public methods, taking long, boolean and String
 * returns this time, and shows each long as a formatted timestamp. The rows are fixed when the
 * fragment's activity is created; onResume only sets the title.
 */
package com.prividor.android.console;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prividor.android.R;
import com.prividor.android.activity.BaseListFragment;
import com.prividor.android.activity.SingleFragmentActivity;
import com.prividor.android.activity.ToolbarActivity;

import java.lang.reflect.Method;
import java.util.List;

import app.core.AccountManager;
import app.core.util.Lists;
import app.sync.SyncManager;
import app.sync.SyncState;
import app.util.ActivityTransitions;

public class SynchronizationConsoleActivity extends SingleFragmentActivity
{

    public static Intent newIntent(Context context)
    {
        return new Intent(context, SynchronizationConsoleActivity.class);
    }

    @Override protected Fragment ensureToolbar()
    {
        return new SynchronizationFragment();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        ActivityTransitions.slideLeftToRight(this);
    }

    public static class SynchronizationAdapter extends ArrayAdapter<String>
    {

        /**
         * Values are paired with headers by position, so both lists must have the same length and
         * order.
         */
        private List<String> values;

        public SynchronizationAdapter(Context context, List<String> headers, List<String> values)
        {
            super(context, R.layout.list_item_console_contact_details, R.id.list_item_header, headers);
            this.values = values;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = super.getView(position, convertView, parent);
            TextView info = rowView.findViewById(R.id.list_item_footer_text);
            info.setText(values.get(position));
            return rowView;
        }
    }

    public static final class SynchronizationFragment extends BaseListFragment
    {

        /**
         * Names of java.lang.Object methods; getMethods includes inherited public methods, so
         * equals, hashCode and toString would otherwise pass the return-type filter.
         */
        private boolean isExcludedMethod(String name)
        {
            return "equals".equals(name) || "hashCode".equals(name) || "toString".equals(name) || "wait".equals(name) || "notifyAll"
                                                                                                                              .equals(name) || "notify"
                                                                                                                                                   .equals(name) || "getClass"
                                                                                                                                                                        .equals(name);
        }

        @Override public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            SyncManager live = AccountManager.getInstance().getSyncManager();

            List<String> headers = Lists.newList();
            List<String> values = Lists.newList();

            // If more than one method returns SyncState, only the last one met is kept, and
            // getMethods gives no fixed order.
            Method syncStateMethod = null;

            // Lists every simple public getter of the sync manager by reflection, then those of its sync state.
            for (Method method : live.getClass().getMethods())
            {
                // Each accepted method adds one header and exactly one value, whether the call
                // succeeds or fails, which keeps the two lists aligned. A method that needs
                // arguments, or one that returns null, ends in the catch and shows "Exception
                // thrown!".
                if (method.getReturnType().equals(int.class) || method.getReturnType().equals(boolean.class) || method.getReturnType()
                                                                                                                      .equals(String.class))
                {
                    if (isExcludedMethod(method.getName()))
                    {
                        continue;
                    }

                    headers.add(method.getName());
                    try
                    {
                        values.add(method.invoke(live).toString());
                    }
                    catch (Exception e)
                    {
                        values.add("Exception thrown!");
                    }
                }
                else if (method.getReturnType().equals(SyncState.class))
                {
                    syncStateMethod = method;
                }
            }

            if (syncStateMethod != null)
            {
                try
                {
                    SyncState syncState = (SyncState) syncStateMethod.invoke(live);

                    for (Method method : syncState.getClass().getMethods())
                    {
                        // This pass takes long where the manager pass took int, and it treats
                        // every long as a timestamp.
                        if (method.getReturnType().equals(long.class) || method.getReturnType().equals(boolean.class) || method.getReturnType()
                                                                                                                               .equals(String.class))
                        {
                            if (isExcludedMethod(method.getName()))
                            {
                                continue;
                            }

                            headers.add("SyncState " + method.getName());
                            try
                            {
                                if (method.getReturnType().equals(long.class))
                                {
                                    // invoke returns the primitive boxed, hence the cast to Long
                                    // before unboxing.
                                    values.add(ContactDetailsActivity.ContactDetailsFragment.formatTimestamp(((Long) method.invoke(syncState)).longValue()));
                                }
                                else
                                {
                                    Object result = method.invoke(syncState);

                                    // A null result shows as the text "null" here, while in the
                                    // manager pass it ends in the catch.
                                    if (result != null)
                                    {
                                        values.add(result.toString());
                                    }
                                    else
                                    {
                                        values.add("null");
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                values.add("Exception thrown!");
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // If reading the state itself fails, only the manager rows and any state rows
                    // added so far remain.
                    e.printStackTrace();
                }
            }

            setListAdapter(new SynchronizationAdapter(getContextOrApp(), headers, values));
        }

        @Override public void onResume()
        {
            super.onResume();

            ToolbarActivity activity = (ToolbarActivity) getActivity();

            if (null != activity)
            {
                activity.setToolbarTitle("Synchronization");
            }
        }
    }
}
