/*
 * Binds a list of User objects to RecyclerView rows built from the list_cell layout. Each row
 * shows the user's name, a 50x50 picture loaded by Picasso from getProfile_pic, the status text
 * and the time. The status also picks the row's icon and text color. Each ViewHolder registers
 * itself as its row's context-menu listener and tags the two menu items with the row's adapter
 * position. A null list is shown as zero rows.
 */
package com.callano.unfriend;

import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ListFriendAdapter extends RecyclerView.Adapter<ListFriendAdapter.ViewHolder> {

    /**
     * Holds the same list object the caller passed, not a copy, so later changes the caller makes
     * to it change what rows bind; it may be null.
     */
    private ArrayList<User> users;

    /**
     * Looks up the row's child views once, so binding does not search the layout again for every
     * row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        ImageView imgViewIcon ;
        TextView txtViewTitle, time, reason;
        ImageView status;


        ViewHolder(View itemView) {
            super(itemView);

            // Registering the holder makes a long press on the row call onCreateContextMenu below.
            itemView.setOnCreateContextMenuListener(this);

            txtViewTitle = itemView.findViewById(R.id.item_title);
            imgViewIcon = itemView.findViewById(R.id.item_icon);
            time = itemView.findViewById(R.id.time);
            status = itemView.findViewById(R.id.status);
            reason = itemView.findViewById(R.id.reason) ;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            menu.setHeaderTitle("Select Action");
            // The adapter position goes in as both groupId and order, and item ids 1 and 2 tell
            // the actions apart; for example, a long press on row 3 gives two items in group 3,
            // which the menu handler can use to find the user.
            menu.add(getAdapterPosition(), 1, getAdapterPosition(), "See Profile");//groupId, itemId, order, title
            menu.add(getAdapterPosition(), 2, getAdapterPosition(), "Send Message");

        }
    }

    public ListFriendAdapter( ArrayList<User> users) {
        this.users = users;
    }

    @Override
    public ListFriendAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        // create a new view
        View itemView = LayoutInflater.from( parent.getContext()).inflate(R.layout.list_cell, null);

        // create ViewHolder
        return new ListFriendAdapter.ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(ListFriendAdapter.ViewHolder holder, int position) {
        // fill the row with the user at this position
        holder.txtViewTitle.setText(users.get(position).getName());
        holder.imgViewIcon.getContext();
        // Picasso loads the picture asynchronously from the uid-based URL, then scales and
        // center-crops it to fill a 50x50 square.
        Picasso.get()
                .load(users.get(position).getProfile_pic())
                .resize(50,50)

                .centerCrop() .into(holder. imgViewIcon);
        // Shows the raw status text; its color is set by the branch below.
        holder.reason.setText( users.get(position).getStatus());
        holder.time.setText(users.get(position).getTime());

        // Matching is exact, so only these two spellings get the delete icon and red text; a form
        // like "UNFRIENDED" falls to the last branch. The status must be non-null, since equals is
        // called on it.
        if (users.get(position).getStatus().equals("Unfriended") || users.get(position).getStatus().equals("unfriended") ){


            holder.status.setImageResource(android.R.drawable.ic_delete);
            holder.reason.setTextColor(Color.RED);
        }
        else if (users.get(position).getStatus().equals("New Friend") || users.get(position).getStatus().equals("new friend") ){


            holder.status.setImageResource(android.R.drawable.ic_input_add);
            holder.reason.setTextColor(Color.GREEN);
        }
        else {
            // Any other status gets the power icon and orange text, rgb(255,165,0).
            holder.status.setImageResource(android.R.drawable.ic_lock_power_off);
            holder.reason.setTextColor(Color.rgb(255, 165, 0));
        }
    }

    // Return the size arraylist
    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of being dereferenced.
        return users == null ? 0 : users.size();
    }
}
