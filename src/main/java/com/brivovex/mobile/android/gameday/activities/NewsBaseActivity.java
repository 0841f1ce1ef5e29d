/*
 * Keeps a stack of reversible view transitions for news screens. goForward pushes a Transition and
 * runs its forward step, and goBack pops the newest one and reverses it, or finishes the activity
 * once the stack is empty. newsViewTransition swaps visibility between the index and article
 * layouts, so both layout fields must be set before it runs. showDialog reuses the single dialog
 * built by createDialogBox, which must run first.
 */
package com.brivovex.mobile.android.gameday.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.brivovex.mobile.android.gameday.transitions.Transition;
import com.brivovex.mobile.android.gameday.util.LogHelper;

import java.util.Stack;

public class NewsBaseActivity extends BaseIndexActivity {
    AlertDialog _dialog;
    ViewGroup _newsLayout;
    ViewGroup _articleLayout;
    
    Stack transitionStack = new Stack();

    public Transition newsViewTransition = new Transition() {
        public void forward() {
            _newsLayout.setVisibility(View.INVISIBLE);
            _articleLayout.setVisibility(View.VISIBLE);
        }

        public void back() {
            _newsLayout.setVisibility(View.VISIBLE);
            _articleLayout.setVisibility(View.INVISIBLE);
        }
    };
    
    public void goForward(Transition transition) {
        transitionStack.add(transition);
        transition.forward();
        
    }
    
    /**
     * Always returns true, so a caller reporting this result treats back as consumed whether a
     * transition was undone or the activity was finished.
     */
    public boolean goBack() {
        if (transitionStack.size() > 0) {
            LogHelper.d("BaseVideoActivity", "go back");
            Transition transition = (Transition) transitionStack.pop();
            transition.back();
        } else {
            LogHelper.d("BaseVideoActivity", "finish");
            finish();
        }
        return true;
    }
    
    /**
     * Empty hooks; subclasses override them.
     */
    public void showProgressBar() {
        
    }
    
    public void hideProgressBar() {
        
    }

    
    public void createDialogBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Alert Window");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        _dialog = builder.create();

    }
    
    public void showDialog(String msg) {
        _dialog.setMessage(msg);
        _dialog.show();
    }
    

}
