package com.fenrelio.sdk.maps.defaults;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrelio.sdk.R;
import com.fenrelio.sdk.directions.RerouteStep;
import com.fenrelio.sdk.directions.RouteStep;
import com.fenrelio.sdk.directions.RouteTrackerProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation to handle the RouteSteps and show them in a list with fancy icons
 */
public class DirectionsAdapter extends RecyclerView.Adapter<DirectionsAdapter.ViewHolder> implements View.OnClickListener {
    // This exists to hold the dimensions given in the style so that they will be set right in a runtime when the view is added to view hierarchy.
    private final int[] values;
    /**
     * Both arrays hold [width, height, marginLeft] in pixels, in the order getAttrsFromStyle
     * returns them. values is for the current step and valuesSmall for every other step.
     */
    private final int[] valuesSmall;
    private final Context context;

    private ArrayList<RouteStep> steps = new ArrayList<>();
    private DirectionsAdapter.OnRouteStepClickListener listener = null;
    private RouteStep currentStep = null;
    private RouteTrackerProgress progress = null;

    public DirectionsAdapter(Context context) {
        this.context = context;
        values = getAttrsFromStyle(context, R.style.Fenrelio_Style_Directions_Image_Current);
        valuesSmall = getAttrsFromStyle(context, R.style.Fenrelio_Style_Directions_Image);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.directions_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RouteStep step = steps.get(position);
        holder.icon.setImageResource(DirectionsAssetHelper.getIconChooser().getDrawable(context, step));
        holder.text.setText(DirectionsAssetHelper.getComposer().compose(context, step));
        holder.root.setTag(step);
        holder.root.setOnClickListener(this);

        // This compares by identity, so the current step must be the same instance that was passed
        // to setSteps. An equal copy is drawn as a normal step.
        if (step == currentStep) {
            TextViewCompat.setTextAppearance(holder.text, R.style.Fenrelio_Style_Directions_Text_Current);
            // Both branches set text appearance, size and padding because holders are recycled. If
            // a branch left one out, the row would keep the look from its previous binding.
            holder.icon.getLayoutParams().width = values[0];
            holder.icon.getLayoutParams().height = values[1];
            holder.icon.setPadding(values[2], 0, 0, 0);

            if (progress != null) {
                // Only the current step shows progress-based text, and it replaces the text set
                // above.
                holder.text.setText(DirectionsAssetHelper.getComposer().compose(context, step, progress));
            }
        } else {
            TextViewCompat.setTextAppearance(holder.text, R.style.Fenrelio_Style_Directions_Text);
            holder.icon.getLayoutParams().width = valuesSmall[0];
            holder.icon.getLayoutParams().height = valuesSmall[1];
            holder.icon.setPadding(valuesSmall[2], 0, 0, 0);
        }

        holder.text.setContentDescription(null);
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }

    /**
     * Set the current step that the instance of the view represents.
     *
     * @param step Current step to represent the guiding.
     */
    public void setCurrentStep(RouteStep step) {
        // This does not notify the adapter, so the caller must refresh the list before the new
        // highlight shows. The same applies to setProgress.
        currentStep = step;
    }

    /**
     * @param listener RouteStep selection listener
     */
    public void setOnRouteStepSelectedListener(DirectionsAdapter.OnRouteStepClickListener listener) {
        this.listener = listener;
    }

    /**
     * Set the progress for the currently navigating route.
     *
     * @param progress Current progress of the route navigation.
     */
    public void setProgress(RouteTrackerProgress progress) {
        this.progress = progress;
    }

    /**
     * Sets the RouteSteps to be displayed.
     *
     * @param steps RouteSteps to be displayed.
     */
    public void setSteps(List<RouteStep> steps) {
        // The elements are copied, so later changes to the caller's list are not seen until
        // setSteps is called again.
        this.steps.clear();
        this.steps.addAll(steps);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // RerouteStep rows never reach the listener, and clicks are dropped while no listener is
        // set.
        if (v.getTag() instanceof RouteStep && (!(v.getTag() instanceof RerouteStep)) && listener != null) {
            listener.onClick((RouteStep) v.getTag());
        }
    }

    /**
     * Callback interface to listen to the item selection.
     */
    public interface OnRouteStepClickListener {
        void onClick(RouteStep route);
    }

    /**
     * ViewHolder for RecyclerView
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView icon;
        final TextView text;
        final View divider;

        ViewHolder(View root) {
            super(root);
            this.root = root;
            icon = root.findViewById(R.id.directions_image);
            text = root.findViewById(R.id.directions_text);
            divider = root.findViewById(R.id.directions_divider);
        }
    }

    private static int[] getAttrsFromStyle(Context context, int res) {
        TypedArray array = context.obtainStyledAttributes(res, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height,
                android.R.attr.layout_marginLeft});
        // Attributes missing from the style fall back to 60 px for width and height and 0 for the
        // margin. The margin is later applied as the icon's left padding, not as a margin.
        int width = array.getLayoutDimension(0, 60);
        int height = array.getLayoutDimension(1, 60);
        int marginLeft = array.getLayoutDimension(2, 0);
        array.recycle();
        return new int[]{width, height, marginLeft};
    }
}
