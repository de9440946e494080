/*
 * Shows the shared inbox list inside a swipe-to-refresh layout. onCreateView binds the views,
 * attaches the singleton InboxAdapter with a vertical linear layout, and registers this fragment
 * as both the refresh listener and the inbox listener. A pull calls refresh, which redraws the
 * adapter's current items and scrolls back to the top. onDestroyView detaches all of these again.
 */
package com.daltavio.flashzone.ui.inbox;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daltavio.flashzone.R;
import com.daltavio.flashzone.ui.locations.BaseLocationsFragment;

public class InboxListFragment extends BaseLocationsFragment
        implements SwipeRefreshLayout.OnRefreshListener, InboxAdapter.InboxChangeListener {

    @Bind(R.id.inbox_swiperefresh)
    protected SwipeRefreshLayout mPullToRefreshLayout;

    @Bind(R.id.inbox_list_recyclerview)
    protected RecyclerView mRecyclerView;

    protected InboxAdapter adapter;

    public InboxListFragment() {
    }

    public static InboxListFragment newInstance() {
        return new InboxListFragment();
    }

    protected void refresh() {
        reloadInbox();
    }

    private void reloadInbox() {
        // The spinner is switched on and off in the same call because adapter.refresh only
        // re-notifies the existing items and loads nothing.
        mPullToRefreshLayout.setRefreshing(true);
        adapter.refresh();
        mPullToRefreshLayout.setRefreshing(false);
        // Position 0 holds the newest message, since the adapter inserts at the front.
        mRecyclerView.scrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox_list, container, false);
        // Must run before any view field is used; until then those fields are null.
        ButterKnife.bind(this, rootView);

        mPullToRefreshLayout.setOnRefreshListener(this);

        // Tells RecyclerView that item changes never resize the list view itself, so inserts need
        // no full relayout.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Every fragment instance gets the same adapter object, so messages added while no view
        // exists are still shown later.
        adapter = InboxAdapter.getInstance(getActivity());
        adapter.setListener(this);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The shared adapter outlives this view: it lets go of the list and of this fragment, and
        // the injected view fields are cleared, so nothing keeps the destroyed view.
        mRecyclerView.setAdapter(null);
        adapter.setListener(null);
        ButterKnife.unbind(this);
        super.onDestroyView();
    }
}
