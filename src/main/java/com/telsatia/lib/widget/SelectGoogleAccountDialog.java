/*
 * A popup dialog that lists Google accounts in a single-choice list and is built entirely in the
 * constructor. Picking a row enables Next. Next dismisses the dialog when a row is checked, Close
 * cancels it, and Link clears the choice and dismisses. Once the dialog closes, the caller reads
 * isCanceled and getSelectedAccount to tell apart a cancel, a chosen account, and a dismissal with
 * nothing checked.
 */
package com.telsatia.lib.widget;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;

public class SelectGoogleAccountDialog extends Dialog{

    private static final int mLayout = R.layout.nuf_select_google_account;
    
    private ListView mAccountList = null;
    private RelativeLayout mNoAccountView = null;
    private ImageButton mCloseBtn = null;
    private ImageButton mNextBtn = null;
    private ImageButton mLinkBtn = null;
    private LayoutInflater mInflater = null;
    private ArrayAdapter<Account> mAdapter = null;
    
    private Account[] mAccounts = null;
    /**
     * Set only in cancel, so it stays false after either dismiss path.
     */
    private boolean mIsCanceled = false;
    
    public SelectGoogleAccountDialog(Context context, Account[] accounts) {
        super(context, R.style.PopupDialog);
        // The context must be an Activity because of this cast. The adapter in init later takes
        // getOwnerActivity as its context.
        setOwnerActivity((Activity)context);
        // Has to come before init, which finds every view in this layout.
        setContentView(mLayout);
        mAccounts = accounts;
        mInflater = LayoutInflater.from(context);
        init();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    public void cancel() {
        // Clearing the choices first makes getSelectedAccount return null after a cancel.
        mAccountList.clearChoices();
        mIsCanceled = true;
        super.cancel();
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }
    
    public Account getSelectedAccount() {
        // Returns -1 when no row is checked, and that leaves account as null.
        int pos = mAccountList.getCheckedItemPosition();
        Account account = null; 
        
        if (pos > -1) {
            account = (Account)mAccountList.getAdapter().getItem(pos);
        }
        return account;
    }
    
    public void init() {
        int accountLen = mAccounts.length;
        
        mNoAccountView = (RelativeLayout)findViewById(R.id.grp_no_accounts);
        
        mAdapter = new ArrayAdapter<Account>(getOwnerActivity(), R.layout.nuf_select_google_account_item, mAccounts) {
            
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                SelectGoogleAccountItem row;
                
                // A recycled row is reused only when it is already a SelectGoogleAccountItem; the
                // item layout's root must be that class.
                if(null == convertView || !(convertView instanceof SelectGoogleAccountItem)) {
                    row = (SelectGoogleAccountItem) mInflater.inflate(R.layout.nuf_select_google_account_item, null);
                } else {
                    row = (SelectGoogleAccountItem) convertView;
                }
                
                Account item = getItem(pos);
                row.setText(item.name);
                
                return row;
            }
        };
        
        mAccountList =(ListView)findViewById(R.id.lv_account_list);
        // With no accounts the list is hidden and the no-accounts view is shown, but the list is
        // still configured so the later calls work on it.
        if (accountLen < 1) {
            mAccountList.setVisibility(View.INVISIBLE);
            mNoAccountView.setVisibility(View.VISIBLE);
        }
        mAccountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAccountList.setAdapter(mAdapter);
        mAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Any row click enables Next; single choice mode keeps one row checked.
                mNextBtn.setEnabled(true);
            }
        });
        
        mCloseBtn = (ImageButton)findViewById(R.id.btn_close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        
        mNextBtn = (ImageButton)findViewById(R.id.btn_gmail_next);
        mNextBtn.setEnabled(false);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               Account selectedAccount = getSelectedAccount();
               
                if (selectedAccount  != null) {
                   dismiss();
                }
                // Next is disabled after every press, whether or not the dialog was dismissed,
                // until another row is clicked.
                mNextBtn.setEnabled(false);
            }
        });
        
        mLinkBtn = (ImageButton)findViewById(R.id.btn_link_account);
        mLinkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With the choices cleared and no cancel, this exit leaves isCanceled false and
                // getSelectedAccount null, which marks it apart from both Close and Next.
                mAccountList.clearChoices();
                dismiss();
            }
        });
    }
}
