/**
 * One event record of a map. Game reads the record's values only to skip them, so nothing is kept.
 */
public final class EventData
{
}
