/*
 * Fills a list with one row per achievement, reading everything from the AchievementManager that
 * the activity's server connection holds in playerLimits. That manager is captured once in the
 * constructor and answers every count and row lookup. Each list position is used directly as the
 * achievement index. A row shows the achievement's text, icon and progress, and the row's layout
 * changes depending on whether the achievement is unlocked.
 */
package com.cyvanor.canasta.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvanor.canasta.MainActivity;
import com.cyvanor.canasta.R;
import com.cyvanor.canasta.common.ScreenManager;
import com.cyvanor.canasta.session.AchievementManager;

import java.text.NumberFormat;

public class AchievementsAdapter extends BaseAdapter
{
	private final MainActivity activity;
	private AchievementManager stats;

	public AchievementsAdapter(MainActivity activity)
	{
		this.activity = activity;
		// Taken once at construction, so getCount and getView both read this same manager.
		stats = activity.serverConnection.playerLimits;
	}

	@Override
	public Integer getItem(int index)
	{
		// The position is itself the achievement index, so row order follows the manager's own
		// index order.
		return index;
	}

	@Override
	public long getItemId(int index)
	{
		return index;
	}

	@Override
	public int getCount()
	{
		return stats.getCount();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Recycled views keep their typeface, so the font is set only when a row is newly
		// inflated.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.achievement_item, parent, false);

			((TextView) view.findViewById(R.id.title)).setTypeface(activity.screenManager.typeface);
			((TextView) view.findViewById(R.id.text)).setTypeface(activity.screenManager.typeface);
			((TextView) view.findViewById(R.id.seekbar_value)).setTypeface(activity.screenManager.typeface);
		}

		int achievementIndex = getItem(position);

		((TextView) view.findViewById(R.id.title)).setText(stats.getTitle(achievementIndex));

		((TextView) view.findViewById(R.id.text)).setText(stats.getLabel(achievementIndex));

		// The percent formatter expects a fraction, hence the division by 100 below; with no
		// fraction digits, 42 shows as "42%".
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(0);
		((TextView) view.findViewById(R.id.seekbar_value)).setText(format.format(stats.getProgressPercent(achievementIndex) / 100d));
		((ProgressBar) view.findViewById(R.id.seekbar)).setProgress(stats.getProgressPercent(achievementIndex) > 0 ? 5 + 90 * stats.getProgressPercent(achievementIndex) / 100 : 0);

		((ImageView) view.findViewById(R.id.icon)).setImageResource(stats.getIconRes(achievementIndex));
		// A locked achievement's icon is nearly transparent at alpha 0.05 instead of hidden.
		ScreenManager.setViewAlpha(view.findViewById(R.id.icon), stats.isUnlocked(achievementIndex) ? 1f : 0.05f);

		// The title and the progress block are mutually exclusive: unlocked rows show only the
		// title, locked rows show only the progress.
		view.findViewById(R.id.title).setVisibility(stats.isUnlocked(achievementIndex) ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.progress).setVisibility(stats.isUnlocked(achievementIndex) ? View.GONE : View.VISIBLE);

		return view;
	}
}
