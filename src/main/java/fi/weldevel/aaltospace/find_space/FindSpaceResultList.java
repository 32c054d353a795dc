/*
 * A vertical LinearLayout that fills itself from the find_space_result_list layout and exposes its
 * list and name views as public fields.
 */
package fi.weldevel.aaltospace.find_space;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import fi.weldevel.aaltospace.R;

public class FindSpaceResultList extends LinearLayout {
    @BindView(R.id.list) public RecyclerView list;
    @BindView(R.id.name) public TextView name;

    public FindSpaceResultList(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.find_space_result_list, this);
        // Binding must come after inflate, because the bound ids only exist among this view's
        // children once the layout has been added to it.
        ButterKnife.bind(this);
    }
}
