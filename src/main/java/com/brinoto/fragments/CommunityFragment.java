/*
 * Lists community posts from the POSTS node of a Firebase Realtime Database, filtered by category,
 * with an optional ordering by likes. Without an interest argument, a five-entry category spinner
 * drives the query and a button opens AddPostActivity. With an interest, both are hidden and one
 * fixed category is queried. requestData is the one entry point: it detaches the previous
 * listener, empties the postObjects list that PostAdapter shows, and attaches a child listener for
 * the last 30 matching posts. onDestroyView detaches that listener again.
 */
package com.brinoto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brinoto.R;
import com.brinoto.activities.AddPostActivity;
import com.brinoto.adapters.PostAdapter;
import com.brinoto.models.Post;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommunityFragment extends Fragment {

    /**
     * Null unless set through newInstance. A non-null value puts the fragment in fixed-category
     * mode, which hides the spinner, the add button and the popular menu item.
     */
    private String interest;
    private Spinner query;
    private RecyclerView list;
    private FloatingActionButton add;
    /**
     * This list is shared with PostAdapter, so it is cleared and filled in place and never
     * replaced.
     */
    private List<Post> postObjects;
    private List<String> categoryList;
    private DatabaseReference postsDatabase;
    /**
     * True once a likes sort has run for the current query. It blocks further popular requests
     * until a spinner selection resets it.
     */
    private boolean sortedOnce;
    /**
     * The query listener currently attached, kept so it can be removed before the next query or
     * when the view is destroyed.
     */
    private ChildEventListener mainListener;

    public static CommunityFragment newInstance(String interest) {
        CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        args.putString("INTEREST", interest);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_community, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getArguments() != null) {
            interest = getArguments().getString("INTEREST");
        }
        add = view.findViewById(R.id.community_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddPostActivity.class));
            }
        });
        query = view.findViewById(R.id.community_query);
        categoryList = new ArrayList<>();
        categoryList.add("Comics");
        categoryList.add("Sagas y peliculas");
        categoryList.add("Anime y manga");
        categoryList.add("Videojuegos");
        categoryList.add("Temas variados");
        // The labels double as query values: the selected string is passed unchanged to equalTo on
        // the category child.
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, categoryList) { };
        categoryAdapter.setDropDownViewResource(R.layout.spinner);
        query.setAdapter(categoryAdapter);
        query.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a category reloads in normal order and clears sortedOnce, so popular can
                // be chosen again for that category.
                requestData(categoryList.get(position), false);
                sortedOnce = false;
                getActivity().setTitle(categoryList.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* Not in use */ }
        });
        postObjects = new ArrayList<>(); // init list
        list = view.findViewById(R.id.community_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        // Together with stackFromEnd, the last element of postObjects is drawn at the top.
        // Example: likes sorted ascending as 1, 3, 10 appear from the top as 10, 3, 1.
        manager.setReverseLayout(true); // the last added post is shown at the top
        manager.setStackFromEnd(true);
        list.setLayoutManager(manager);
        list.setAdapter(new PostAdapter(getActivity(), postObjects, false));
        postsDatabase = FirebaseDatabase.getInstance().getReference().child("POSTS");
        if (interest != null) {
            query.setVisibility(View.GONE);
            add.setVisibility(View.GONE);
            // "Anime" maps to the label "Anime y manga". Any other interest starts no query and
            // leaves the list empty.
            switch (interest) {
                case "Videojuegos":
                    requestData("Videojuegos", false);
                    break;
                case "Anime":
                    requestData("Anime y manga", false);
                    break;
                case "Comics":
                    requestData("Comics", false);
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items inflated earlier by other fragments or the activity are removed, so only this menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.menu_featured, menu);
        MenuItem popular = menu.findItem(R.id.menu_featured);
        if (interest != null) popular.setVisible(false);
        popular.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Re-runs the spinner's current category with sorting on. Once a sort has run,
                // further taps do nothing.
                if (!sortedOnce) requestData(query.getSelectedItem().toString(), true);
                return true;
            }
        });
    }

    /**
     * Must run after onViewCreated has set list and postsDatabase, because it uses both at once.
     */
    private void requestData(String category, final boolean popular) {
        removeMainListener();
        postObjects.clear();
        list.getAdapter().notifyDataSetChanged();
        // The listener is called once per existing match and then once per new match. In normal
        // mode the adapter refreshes after each post. In popular mode the whole list is re-sorted
        // after each arrival, so it stays ordered while posts stream in.
        mainListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    postObjects.add(dataSnapshot.getValue(Post.class));
                    if (!popular) list.getAdapter().notifyDataSetChanged();
                } catch (Exception e) { /* skip entries that can't be read as a Post */ }
                if (popular) {
                    Collections.sort(postObjects, new Comparator<Post>() {
                        @Override
                        public int compare(Post obj1, Post obj2) {
                            // Orders ascending by likes by comparing boxed values, so no
                            // subtraction is needed. Posts with equal likes keep their arrival
                            // order, because Collections.sort is stable.
                            return Integer.valueOf(obj1.getLikes()).compareTo(obj2.getLikes());
                        }
                    });
                    // This also runs when a snapshot could not be read, so one arrival is enough
                    // to block further popular requests.
                    sortedOnce = true;
                    list.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) { /* Not in use */ }
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) { /* Not in use */ }
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) { /* Not in use */ }
            @Override
            public void onCancelled(DatabaseError databaseError) { /* Not in use */ }
        };
        // Posts are filtered to an exact category match, and limitToLast(30) keeps at most the
        // final 30 of those in the query's ordering.
        postsDatabase.orderByChild("category").equalTo(category).limitToLast(30).addChildEventListener(mainListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list goes with the view; a new view attaches its own listener.
        removeMainListener();
    }

    /**
     * Keeps at most one listener attached, so a new query never adds to posts from a query that is
     * still running.
     */
    private void removeMainListener() {
        try {
            postsDatabase.removeEventListener(mainListener);
        } catch (Exception e) { /* First time we can't remove a null listener */ }
    }
}
