/*
 * Waits until the primary scheduler is no longer paused, then reloads each model in the owning
 * cache's loaded-model list from its named stream. Failures are logged per model. It then empties
 * the list and clears the cache's cleanupThread reference.
 */
package unnamed;

final class BackgroundLoader
	implements Runnable
{
	private final ResourceCache owner;

	@Override
	public final void run()
	{
		while (TaskScheduler.primary.paused)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
			}
		}
		// The size is read again on every pass, so models appended while the loop runs are loaded
		// too.
		for (int i = 0; i < ResourceCache.getLoadedModels(owner).size(); i++)
			try
			{
				Thread.sleep(60L);
				ResourceModel model = (ResourceModel)ResourceCache.getLoadedModels(owner).elementAt(i);
				model.load(ResourceCache.openStream(model.modelName), true);
			}
			catch (Exception exception)
			{
				Console.logError("getResourceBackground", exception);
			}

		ResourceCache.getLoadedModels(owner).removeAllElements();
		owner.cleanupThread = null;
	}

	BackgroundLoader(ResourceCache cache)
	{
		owner = cache;
	}
}
