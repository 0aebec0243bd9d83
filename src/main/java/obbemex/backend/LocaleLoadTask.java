/*
 * Applies a locale on the backend context and then loads it, in that order.
 */
package obbemex.backend;

class LocaleLoadTask implements Runnable
{
    final BackendContext owner;
    final String locale;

    LocaleLoadTask(BackendContext context, String lang)
    {
        owner = context;
        locale = lang;
    }

    public void run()
    {
        owner.applyLocale(locale);
        owner.loadLocale(locale);
    }
}
