/*
 * Fills the fields from the stored Settings, loads the server's companies when Connect is tapped
 * and, through the company spinner, that company's branches, then writes everything back on Save.
 * Each load first points the shared RetrofitClient at the typed server name, so Cancel and Save
 * both reset it to the server that ends up stored. The two lists are kept beside their spinners
 * because a spinner position is only an index into the list last loaded for it. Answers arrive on
 * Retrofit callbacks and replace list and adapter together.
 */
package com.lormedor.pricechecker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lormedor.pricechecker.Retrofit.Branches;
import com.lormedor.pricechecker.Retrofit.BranchesResult;
import com.lormedor.pricechecker.Retrofit.CompaniyResult;
import com.lormedor.pricechecker.Retrofit.Company;
import com.lormedor.pricechecker.Retrofit.RequestsInterface;
import com.lormedor.pricechecker.Retrofit.RetrofitClient;

import java.util.ArrayList;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Server connection dialog: server name, user name and password, then the company and branch
 * picked from the server's own lists. Saving stores them and selects server mode (settingOption 1).
 */
public class DialogSettings extends SweetAlertDialog {
    /**
     * Kept for building toasts and spinner adapters after the constructor returns.
     */
    private final Context context;
    private final EditText serverName, userName, password;
    private final Spinner companies, branches;
    /**
     * Each load replaces the whole list; both start empty, so a spinner with no adapter has
     * nothing to index.
     */
    private List<Company> companyList = new ArrayList<>();
    private List<Branches> branchList = new ArrayList<>();

    public DialogSettings(Context context) {
        super(context, SweetAlertDialog.NORMAL_TYPE);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_settings, null);
        serverName = view.findViewById(R.id.et_server_name);
        userName = view.findViewById(R.id.et_user_name);
        password = view.findViewById(R.id.et_password);
        companies = view.findViewById(R.id.sp_company);
        branches = view.findViewById(R.id.sp_branch);

        Settings settings = new Settings(context);
        settings.loadSettings();
        serverName.setText(Settings.server_name);
        // A null stored user name or password falls back to the defaults, while the server name is
        // shown as stored.
        userName.setText(Settings.usr_name != null ? Settings.usr_name : Settings.defaultUsr_name);
        password.setText(Settings.pwd != null ? Settings.pwd : Settings.defaultpwd);

        view.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCompanies();
            }
        });
        // Also fires when a newly set adapter selects its first item, so a company load goes on to
        // load the first company's branches without a tap.
        companies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadBranches(companyList.get(position).getCompanyid());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setTitleText(context.getString(R.string.server_settings))
                .setCustomView(view)
                .setConfirmButton(context.getString(R.string.save), new OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        save();
                    }
                })
                .setCancelButton(context.getString(R.string.cancel), new OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // Loading the lists pointed RetrofitClient at the typed server.
                        RetrofitClient.changeApiBaseUrl(Settings.server_name);
                        sDialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Each call re-points the global base URL at the current text, so a server name edited between
     * Connect taps is used at once.
     */
    private RequestsInterface server() {
        RetrofitClient.changeApiBaseUrl(serverName.getText().toString().trim());
        return RetrofitClient.getRetrofitInstance().create(RequestsInterface.class);
    }

    void loadCompanies() {
        // Any exception thrown while the request is built shows load_failed instead of leaving the
        // click handler.
        try {
            server().getCompanies(Settings.companiesUrl).enqueue(new ListLoad<CompaniyResult>() {
                @Override
                void loaded(CompaniyResult body) {
                    companyList = body.getResult();
                    List<String> names = new ArrayList<>();
                    for (Company company : companyList)
                        names.add(company.getCompanyname());
                    show(companies, names);
                }
            });
        } catch (Exception e) {
            loadFailed();
        }
    }

    void loadBranches(int companyId) {
        // The company id is appended to the branches path; for example, id 2 gives branchesUrl
        // followed by 2.
        server().getBranches(Settings.branchesUrl + companyId).enqueue(new ListLoad<BranchesResult>() {
            @Override
            void loaded(BranchesResult body) {
                branchList = body.getResult();
                List<String> names = new ArrayList<>();
                for (Branches branch : branchList)
                    names.add(branch.getBranchname());
                show(branches, names);
            }
        });
    }

    /**
     * A fresh adapter replaces the old entries, and the spinner's positions now index the list
     * just stored.
     */
    private void show(Spinner spinner, List<String> names) {
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names));
    }

    /**
     * A list answer from the server; no body or no answer shows the load_failed message.
     */
    private abstract class ListLoad<T> implements Callback<T> {
        abstract void loaded(T body);

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // Retrofit leaves the body null for a non-success status, so that counts as a failed
            // load too.
            if (response.body() == null)
                loadFailed();
            else
                loaded(response.body());
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            loadFailed();
        }
    }

    private void loadFailed() {
        Toast.makeText(context, R.string.load_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * A company or branch keeps its stored id while its list has not been loaded.
     */
    void save() {
        // Loading first means every stored value this dialog does not touch is written back
        // unchanged by saveSettings.
        Settings settings = new Settings(context);
        settings.loadSettings();
        Settings.server_name = serverName.getText().toString().trim();
        Settings.usr_name = userName.getText().toString();
        Settings.pwd = password.getText().toString();
        // INVALID_POSITION means nothing is selected, as before any list is loaded. For example,
        // with the second company selected and its id 2, compId becomes 2.
        int company = companies.getSelectedItemPosition();
        if (company != AdapterView.INVALID_POSITION)
            Settings.compId = companyList.get(company).getCompanyid();
        int branch = branches.getSelectedItemPosition();
        if (branch != AdapterView.INVALID_POSITION)
            Settings.branchId = branchList.get(branch).getBranch_id();
        // Server mode; the next lookup goes to the server.
        Settings.settingOption = 1;
        settings.saveSettings();
        RetrofitClient.changeApiBaseUrl(Settings.server_name);
        // Cleared so the next lookup logs in again with the saved user, company and branch.
        Settings.session_id = "";
        dismiss();
    }
}
