/*
 * Picks the tenant this app runs as, then hands off to login. onCreate sends a stored tenant ID
 * straight to startApp. Otherwise a stored multi-tenant password fetches the tenant list, and with
 * neither it opens MultiTenantPasswordDialog, whose result comes back through onDialogResult. Both
 * routes feed setTenants, which fills the spinner. Choosing an entry with a non-empty external_id
 * stores that ID and starts LoginActivity, while request or parse failures reopen the password
 * dialog.
 */
package co.pritavio.androidcore.view.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.PreferenceHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.parser.GsonHelper;
import co.pritavio.androidcore.model.tenant.Tenant;
import co.pritavio.androidcore.model.tenant.TenantsResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.angmarch.views.NiceSpinner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MultiTenantActivity extends AppCompatActivity implements MultiTenantPasswordDialog.OnDialogResultListener {
    /**
     * The key under which the dialog returns the tenant ArrayList in its result intent.
     */
    public static final String EXTRA_TENANTS = "LaunchActivity.Tenants";

    private static final String TAG = MultiTenantActivity.class.getCanonicalName();
    private static final int REQUEST_CODE_PASSWORD = 1;

    private NiceSpinner mSpinner;
    /**
     * Indexed like the spinner: index 0 is the placeholder that setTenants inserts, so spinner
     * position n maps to mTenants.get(n).
     */
    private List<Tenant> mTenants;
    private PreferenceHelper mPrefs;

    public static Intent newIntent(Context context) {
        return new Intent(context, MultiTenantActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.demoapp_tenant_entry);

        mPrefs = PreferenceHelper.getInstance(this);

        mSpinner = findViewById(R.id.tenant_spinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The placeholder's external_id is empty, so selecting it does nothing, and any
                // other pick leaves the activity at once.
                Tenant tenant = mTenants.get(position);
                if (!TextUtils.isEmpty(tenant.external_id)) {
                    startApp(tenant.external_id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        if (!TextUtils.isEmpty(mPrefs.getMultiTenantID())) {
            startApp(mPrefs.getMultiTenantID());
        } else {
            String password = PreferenceHelper.getInstance(this).getMultiTenantPassword();
            if (!TextUtils.isEmpty(password)) {
                getTenants(password);
            } else {
                showAuthDialog();
            }
        }
    }

    /**
     * Inserts the placeholder into the caller's own list, which therefore must be modifiable;
     * mTenants and the spinner share that same list.
     */
    private void setTenants(List<Tenant> tenants) {
        mTenants = tenants;

        Tenant tenant = new Tenant();
        tenant.name = "Select a tenant...";
        tenant.external_id = "";

        tenants.add(0, tenant);

        mSpinner.attachDataSource(mTenants);
    }

    private void startApp(String tenantID) {
        // The saved ID makes the next onCreate skip the picker and go straight to login.
        mPrefs.setMultiTenantId(tenantID);

        startActivity(LoginActivity.newIntent(this, null, false));
        finish();
    }

    private void showAuthDialog() {
        MultiTenantPasswordDialog dialog = new MultiTenantPasswordDialog();
        Bundle args = new Bundle();
        // The request code travels in the dialog's arguments and is echoed back to onDialogResult,
        // which does not check it.
        args.putInt(MultiTenantPasswordDialog.ARG_REQUEST_CODE, REQUEST_CODE_PASSWORD);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "password");
    }

    private void getTenants(final String password) {
        // Re-sends the stored password, using a service built from the base_api_url resource.
        Call<ResponseBody> call = Utils.getUserServiceWithURL(getString(R.string.base_api_url)).getTenants(password);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        // The password is saved again only on success; after a failure the stored
                        // value stays, so the next launch tries it again before showing the
                        // dialog.
                        PreferenceHelper.getInstance(MultiTenantActivity.this).setMultiTenantPassword(password);
                        TenantsResponse tenantsResponse = GsonHelper.getInstance().getObjectFromJson(response.body().string(), TenantsResponse.class);
                        if (tenantsResponse != null) {
                            setTenants(tenantsResponse.tenants);
                        }
                    } else if (response.errorBody() != null) {
                        String errorString = response.errorBody().string();
                        ErrorBody errorBody = GsonHelper.getInstance().getObjectFromJson(errorString, ErrorBody.class);
                        // Only an error body that parses shows its detail as a toast and reopens
                        // the dialog.
                        if (errorBody != null) {
                            Toast.makeText(MultiTenantActivity.this, errorBody.detail, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, String.format("code: %s, detail: %s ", errorBody.code, errorBody.detail));
                            // The dialog reopens here, on an unreadable answer and on no answer.
                            showAuthDialog();
                        }
                    }

                } catch (Exception e) {
                    // Exceptions from reading or parsing the body also reopen the dialog.
                    Log.e(TAG, String.format("error parsing response: %s ", e.getMessage()));
                    showAuthDialog();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "error getting tenants: " + t.getMessage());
                showAuthDialog();
            }
        });
    }

    @Override
    public void onDialogResult(int requestCode, int responseCode, Intent intent) {
        // RESULT_OK with no data, or any other result code, closes the activity with no tenant
        // chosen.
        if (responseCode == RESULT_OK) {
            if (intent == null) {
                finish();
                return;
            }
            // The dialog builds this extra as an ArrayList, so setTenants can insert its
            // placeholder.
            setTenants((ArrayList<Tenant>) intent.getSerializableExtra(EXTRA_TENANTS));
        } else {
            finish();
        }
    }
}
