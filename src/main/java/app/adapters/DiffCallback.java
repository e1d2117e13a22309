/*
 * Compares the old and new alert lists for DiffUtil. setLists must be called first, then DiffUtil
 * asks for the sizes and for comparisons by position. DeviceScanner.matches, with the shared
 * V1Controller, decides whether two alerts are the same item. Activity, frequency, direction and
 * level decide whether their contents are the same.
 */
package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

import app.radar.model.ActiveAlert;
import app.radar.model.Direction;
import app.io.V1Controller;
import app.alerts3.AlertSource;
import app.alerts3.DeviceScanner;

import java.util.List;

public class DiffCallback extends DiffUtil.Callback {
    public V1Controller formatter = V1Controller.getInstance();
    public List oldItems;
    public List newItems;

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    public void setLists(List oldList, List newList) {
        this.oldItems = oldList;
        this.newItems = newList;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ActiveAlert newItem = (ActiveAlert) newItems.get(newItemPosition);
        ActiveAlert oldItem = (ActiveAlert) oldItems.get(oldItemPosition);
        V1Controller v1Controller = formatter;
        // The new item is passed first, the old one second.
        return DeviceScanner.matches(newItem, oldItem, v1Controller);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        AlertSource oldItem = (AlertSource) this.oldItems.get(oldItemPosition);
        AlertSource newItem = (AlertSource) this.newItems.get(newItemPosition);
        boolean activeState = oldItem.isActive();
        boolean activeState2 = newItem.isActive();
        // An inactive alert never counts as unchanged, so its row is rebound on every update even
        // when nothing else differs.
        if (activeState == activeState2) {
            if (!oldItem.isActive()) {
                return false;
            }
            // An active pair matches only if frequency, direction and the level in that direction
            // all agree. Both at 24150 with the same direction and level 3 give true, while level
            // 3 against level 4 gives false.
            boolean sameFrequency = oldItem.getFrequency() == newItem.getFrequency();
            if (!sameFrequency) {
                return false;
            }
            Direction direction = oldItem.getDirection();
            Direction direction2 = newItem.getDirection();
            boolean sameDirection = direction == direction2;
            if (!sameDirection) {
                return false;
            }
            int level = oldItem.getLevel(direction);
            int level2 = newItem.getLevel(direction2);
            return level == level2;
        }
        return false;
    }
}
