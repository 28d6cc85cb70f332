package jalnenia.util.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The class used to decode a location name into addresses (or coordinates).
 * 
 * Supports both synchronous (blocking) and asynchronous requests.
 */
public class AddressDecoder
{
	/**
	 * The context used to access the geocoder service
	 */
	private Context mContext = null;
//-------------------------------------------------------------------------------------------------
	/**
	 * The active decoder task (if there is one running)
	 */
	private AsyncTask mActiveTask = null;
//-------------------------------------------------------------------------------------------------
	/**
	 * The listener to invoke on address-list request completion
	 */
	private Callback<List<Address>> mAddressListListener = null;
//-------------------------------------------------------------------------------------------------
	/**
	 * Completion call-back for decoding requests
	 * @param <T> Results type
	*/
	public interface Callback<T>
	{
		/**
		 * The handler to invoke on request successful completion
		 * @param results Decoding results (may be an empty list or null - depending on which request was initiated)
		 */
		void onSuccess(T results);
		/**
		 * The handler to invoke on error processing
		 * @param t The decoding error being thrown (if an un-caught operation failure occurred)
		 */
		void onFailure(Throwable t);
	};

	/**
	 * Base class used for various decoding tasks
	 * @param <T> Task results type
	 */
	protected abstract class DecoderTask<T> extends AsyncTask<String, Void, T>
	{
		/**
		 * The decoding call-back listener (if available)
		 */
		private Callback<T> mCallback = null;
		/**
		 * An error that was thrown during processing
		 */
		private Throwable mError = null;
		/**
		 * The max. number of results to return
		 */
		private int mMaxResults = 0;
		/**
		 * Invoked internally by derived implementations to get the end results
		 * @param addr Address to decode
		 * @param maxResults Max. number of results to retrieve
		 * @return Results retrieved
		 * @throws Throwable If an error has occurred
		 */
		protected abstract T getResults(String addr, int maxResults) throws Throwable;

		/**
		 * Class constructor
		 * @param maxResults Max. number of results to retrieve
		 * @param callback Completion call-back to be invoked
		 */
		public DecoderTask(int maxResults, Callback<T> callback)
		{
			// A null callback is allowed. The results then reach only what a subclass override
			// adds, such as the shared address-list listener.
			mMaxResults = maxResults;
			mCallback = callback;
		}	// DecoderTask

		/*
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected T doInBackground(String... params)
		{
			// With no parameter the task yields null. No error is recorded, so the caller's
			// onSuccess receives null.
			if ((params == null)
			 || (params.length <= 0))
				return null;

			// perform the operation via the derived implementation
			try
			{
				// Only the first parameter is decoded; any further ones are ignored.
				return getResults(params[0], mMaxResults);
			}
			catch(Throwable t)
			{
				// Every failure, including runtime errors, is caught and stored here, so
				// onPostExecute reports onFailure instead of onSuccess with the null result.
				Log.w(getClass().getSimpleName(), "Failed to decode street address: " + t);
				mError = t;
				return null;
			}
	 	}	// doInBackground

		/*
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected final void onPostExecute(T result)
		{
			// Final so subclasses cannot skip this bookkeeping; they customize through onSuccess
			// and onFailure instead. The active-task field is cleared only if it still points to
			// this task, so a newer request started meanwhile stays tracked.
			super.onPostExecute(result);

			// this task is no longer active
			if (equals(mActiveTask))
				mActiveTask = null;

			// notify results/errors
			if (null == mError)
				onSuccess(result);
			else
				onFailure(mError);
		}	// onPostExecute

		/*
		 * @see android.os.AsyncTask#onCancelled(java.lang.Object)
		 */
		@Override
		protected void onCancelled(T result)
		{
			// A cancelled task notifies neither its callback nor the shared listener. It only
			// frees the active-task slot if it still holds it.
			super.onCancelled(result);

			// this task is no longer active
			if (equals(mActiveTask))
				mActiveTask = null;
		}	// onCancelled

		/**
		 * @param result Decoding results (may be an empty list or null - depending on which request was initiated)
		 */
		public void onSuccess(T result)
		{
			if (null != mCallback) mCallback.onSuccess(result);
		}

		/**
		 * @param t The decoding error being thrown (if an un-caught operation failure occurred)
		 */
		public void onFailure(Throwable t)
		{
			if (null != mCallback) mCallback.onFailure(t);
		}
	}	// class DecoderTask
//-------------------------------------------------------------------------------------------------
	/**
	 * @return The context used to access the geocoder service (may be null)
	 */
	public Context getContext()
	{
		return mContext;
	}

	/**
	 * @param addr Address to decode
	 * @param maxResults Max. number of results to retrieve
	 * @return Address object(s)
	 * @throws IOException If an I/O error occurred while decoding the address
	 */
	public List<Address> getAddressList(String addr, int maxResults) throws IOException
	{
		// Returns null rather than an empty list when there is no context or the address is empty.
		// The Geocoder itself may still return an empty list.
		Context context=getContext();
		if ((null == context) // check if leaked
		 || TextUtils.isEmpty(addr))
			return null;

		// Blocks on a lookup that may use the network, so call this off the main thread or use the
		// asynchronous variant.
		return new Geocoder(context).getFromLocationName(addr, maxResults);
	}

	/**
	 * @param addr Address to decode
	 * @param maxResults Max. number of results to retrieve
	 * @param callback Completion call-back
	 * @return Running asynchronous task (may be null)
	 */
	public AsyncTask getAddressList(String addr, int maxResults, Callback<List<Address>> callback)
	{
		// first cancel previous task (if any)
		if (mActiveTask != null)
		{
			// Address and location requests share one active-task slot. Starting either kind
			// cancels whichever request is still running, and the cancelled one gets no callback.
			try
			{
				mActiveTask.cancel(true);
			}
			catch(Throwable t)
			{
				Log.e(getClass().getSimpleName(), "Failed to cancel running decoder task (" + mActiveTask + "): " + t);
			}
			// Cleared even if cancel threw, so the slot is freed either way.
			mActiveTask = null;
		}
		// The previous task is already cancelled here, so a missing context leaves nothing running
		// and no callback is invoked.
		if (null == getContext())
			return null;	// can happen if leaked & re-created
		
		DecoderTask<List<Address>> task=new DecoderTask<List<Address>>(maxResults, callback)
							{
								@Override
								protected List<Address> getResults(String location, int maxResults) throws Throwable
								{
									// Runs the blocking variant on the background thread; an
									// IOException becomes the task's error and reaches onFailure.
									return getAddressList(location, maxResults);
								}

								@Override
								public void onSuccess(List<Address> results)
								{
									super.onSuccess(results);	// notify the request call-back first
									// The shared listener sees every asynchronous address-list
									// result, after the per-request callback.
									if (null != mAddressListListener) mAddressListListener.onSuccess(results);
								}	// onSuccess

								@Override
								public void onFailure(Throwable reason)
								{
									super.onFailure(reason);
									if (null != mAddressListListener) mAddressListListener.onFailure(reason);
								}	// onFailure
							};
		// start processing
		task.execute(addr);
		// Set after execute. onPostExecute is posted to the main thread, so when this runs there
		// the assignment is done before the task compares itself against the slot.
		mActiveTask = task;

		return task;
	}

	/**
	 * @param location Address to decode
	 * @param maxResults Max. number of results to retrieve
	 * @return Location object(s)
	 * @throws IOException
	 */
	public List<Location> getLocationList(String location, int maxResults) throws IOException
	{
		// first use address decoder to get the address(es)
		List<Address> addresses=getAddressList(location, maxResults);
		// Null from the address lookup stays null; an empty address list yields an empty location
		// list.
		if (null == addresses)
			return null;
		
		List<Location> retval=new ArrayList<Location>();
		for (Address addr : addresses)
		{
			// Only latitude and longitude are copied, tagged with the Geocoder class name as
			// provider. Address throws IllegalStateException when a coordinate is unset, which the
			// asynchronous variant reports through onFailure.
			Location loc=new Location(Geocoder.class.getName());
			
			loc.setLatitude(addr.getLatitude());
			loc.setLongitude(addr.getLongitude());

			retval.add(loc);
		}
		
		return retval;
	}

	/**
	 * @param location Address to decode
	 * @param maxResults Max. number of results to retrieve
	 * @param callback Completion call-back
	 * @return Running asynchronous task (may be null)
	 */
	public AsyncTask getLocationList(String location, int maxResults, Callback<List<Location>> callback)
	{
		// first cancel previous task (if any)
		if (mActiveTask != null)
		{
			try
			{
				mActiveTask.cancel(true);
			}
			catch(Throwable t)
			{
				Log.e(getClass().getSimpleName(), "Failed to cancel running decoder task (" + mActiveTask + "): " + t);
			}
			mActiveTask = null;
		}
		if (null == getContext())
			return null;	// can happen if leaked & re-created
		
		// Location requests do not notify the shared address-list listener; only the given
		// callback is told.
		DecoderTask<List<Location>> task=new DecoderTask<List<Location>>(maxResults, callback)
								{
									@Override
									protected List<Location> getResults(String location, int maxResults) throws Throwable
									{
										return getLocationList(location, maxResults);
									}
								};
		// start processing
		task.execute(location);
		mActiveTask = task;

		return task;
	}

	/**
	 * @return The handler invoked on address-list request completion
	 */
	public Callback<List<Address>> getAddressListListener()
	{
		return mAddressListListener;
	}

	/**
	 * @param v The handler to invoke on address-list request completion
	 */
	public void setAddressListListener(Callback<List<Address>> v)
	{
		mAddressListListener = v;
	}

	/**
	 * @param context The context used to access the geocoder service
	 */
	public AddressDecoder(Context context)
	{
		mContext = context;
	}
}	// class AddressDecoder
