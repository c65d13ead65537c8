/*
 * Empty final subclass of BaseTask that adds no members of its own.
 */
package unnamed;

final class ScheduledTask extends BaseTask {
}
