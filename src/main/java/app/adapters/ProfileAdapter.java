/*
 * Lists profile names for selecting, editing and swipe-to-delete. loadProfiles takes the names and
 * the active name from DeviceManager. No rows show until setExpanded(true), and only six show if
 * showAll is set to false. A click on a row selects its profile and a click on its edit button
 * opens it for editing. A swipe on a deletable row only asks the listener to delete it; the list
 * changes only when loadProfiles replaces it. Every lookup reads profiles by adapter position, so
 * positions must stay within the current list.
 */
package app.adapters;

import com.talvero.R;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.drawable.DrawableCompat;
import app.profile.Profile;
import app.io.DebugLog;
import com.talvero.controllers.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProfileAdapter extends RecyclerView.Adapter implements SwipeListener, SwipeFilter {
    public DeviceManager controller;
    public String activeProfile;
    public ProfileListener listener;
    public List<String> profiles;
    public boolean showAll;
    public boolean expanded;

    public ProfileAdapter(DeviceManager deviceManager, ProfileListener profileListener) {
        profiles = new ArrayList();
        activeProfile = "";
        // All rows are allowed until setShowAll(false) limits them to six, but nothing shows while
        // expanded is false.
        showAll = true;
        expanded = false;
        controller = deviceManager;
        listener = profileListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ProfileViewHolder) holder, position);
    }

    public boolean isSwipeable(ProfileViewHolder holder) {
        boolean swipeable = false;
        // With no listener nothing can be swiped, since a delete request would have nowhere to go.
        if (holder != null && listener != null) {
            int position = holder.getAdapterPosition();
            // Guards against a stale position after the list was replaced by loadProfiles.
            if (position >= 0 && position < profiles.size()) {
                String name = profiles.get(position);
                // The factory default and the active profile cannot be deleted
                if (!"Factory Default Profile".equals(name) && !Objects.equals(activeProfile, name)) {
                    swipeable = true;
                }
            }
        }
        return swipeable;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void bindItem(ProfileViewHolder holder, int position) {
        String name = profiles.get(position);
        holder.bind(name);
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.profile_row, parent, false);
        return new ProfileViewHolder(itemView);
    }

    public void deleteItem(int itemPosition, ProfileViewHolder viewHolder) {
        if (listener == null) {
            return;
        }
        // A position past the end is logged and ignored; for example, position 5 with five
        // profiles logs and returns.
        if (profiles.size() <= itemPosition) {
            Object[] objArr = new Object[2];
            objArr[0] = Integer.valueOf(itemPosition);
            objArr[1] = Integer.valueOf(profiles.size());
            DebugLog.logDebug("V1ProfileAdapter", String.format("Cannot delete item, itemPosition = %d larger than profile count = %d", objArr));
            return;
        }
        String profileName = profiles.get(itemPosition);
        // Only the name goes to the listener. The swiped row keeps its place in profiles until
        // loadProfiles replaces the list.
        listener.onDeleteRequested(profileName);
    }

    public int getProfileCount() {
        return profiles.size();
    }

    public void loadProfiles(Context context) {
        // The returned list is used as is, not copied. The active name is stored so that bind and
        // isSwipeable can compare rows against it.
        List<String> found = controller.getProfileStore().getProfileNamesWithDefault(context);
        Profile activeProfile = controller.getCurrentProfile();
        String activeName = activeProfile.getName();
        profiles = found;
        this.activeProfile = activeName;
        notifyDataSetChanged();
    }

    /**
     * Shows all profiles or at most six; refreshes only if that actually changed.
     */
    public void setShowAll(boolean show) {
        if (show != showAll) {
            showAll = show;
            notifyDataSetChanged();
        }
    }

    public boolean isShowingAll() {
        return showAll;
    }

    public void setExpanded(boolean expand) {
        if (expanded != expand) {
            expanded = expand;
            // Toggling switches getItemCount between zero and the visible count, so every row is
            // redrawn.
            notifyDataSetChanged();
        }
    }

    public void deselect(Profile profile) {
        if (profile != null) {
            int position = profiles.indexOf(profile.getName());
            // A null profile or a name not in the list does nothing. Rows beyond the visible count
            // are skipped too: with showAll false and six rows shown, a profile at index 7 gets no
            // notification.
            if (position != -1 && position < getItemCount()) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        // When hidden (no profile ready), the list reports no rows while profiles stays loaded.
        if (!expanded) {
            return 0;
        }
        // Unless all are shown ("show more"), at most six profiles
        return showAll ? profiles.size() : Math.min(profiles.size(), 6);
    }

    @Override
    public boolean canSwipe(RecyclerView.ViewHolder viewHolder) {
        return isSwipeable((ProfileViewHolder) viewHolder);
    }

    @Override
    public void onItemSwiped(int position, RecyclerView.ViewHolder viewHolder) {
        deleteItem(position, (ProfileViewHolder) viewHolder);
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageButton editButton;

        public ProfileViewHolder(View view) {
            super(view);
            view.setOnClickListener(v -> onClick(v));
            nameText = view.findViewById(R.id.row_text);
            editButton = view.findViewById(R.id.row_button);
            editButton.setOnClickListener(v -> onClick(v));
        }

        public void bind(String name) {
            // The active row is marked activated and gets a black edit icon; every other row gets
            // a white one.
            boolean isActive = Objects.equals(activeProfile, name);
            itemView.setActivated(isActive);
            nameText.setText(name);
            Context context = editButton.getContext();
            // The factory default row shows its own edit icon.
            boolean isDefault = "Factory Default Profile".equals(name);
            int drawableId = isDefault ? R.drawable.profile_edit_default : R.drawable.profile_edit;
            Drawable editDraw = context.getDrawable(drawableId);
            if (editDraw != null) {
                // mutate gives this row its own drawable state, so the tint does not change the
                // same icon wherever else the resource is drawn.
                Drawable editDraw2 = editDraw.mutate();
                if (isActive) {
                    Drawable wrapped = DrawableCompat.wrap(editDraw2);
                    DrawableCompat.setTint(wrapped, Color.BLACK);
                    editDraw = wrapped;
                } else {
                    Drawable wrapped2 = DrawableCompat.wrap(editDraw2);
                    DrawableCompat.setTint(wrapped2, Color.WHITE);
                    editDraw = wrapped2;
                }
                editButton.setImageDrawable(editDraw);
            }
        }

        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            String name = profiles.get(position);
            if (listener != null) {
                // The row and its edit button share this handler. A click on the row selects the
                // profile, and a click on any other view asks to edit it.
                if (view == itemView) {
                    ProfileListener profileListener = listener;
                    profileListener.onSelected(name);
                } else {
                    ProfileListener profileListener2 = listener;
                    profileListener2.onEdit(name);
                }
            }
        }
    }

    /**
     * Callbacks for the three row actions, each given the profile name.
     */
    public interface ProfileListener {
        void onSelected(String str);

        void onDeleteRequested(String str);

        void onEdit(String str);
    }
}
