package utils.db;

/**
 * Database settings that SentenceGenerator builds its queries with, for MariaDB.
 */
public class DBConnection
{
	// quote for reserved column names such as end
	public static String reservedQuote = "`";

	/**
	 * The clause that selects batchSize rows starting at row index.
	 */
	public static String getBatchClause(int index, int batchSize)
	{
		// index is a zero-based row offset: (200, 100) gives "limit 100 offset 200", rows 201 to
		// 300.
		return new StringBuilder().append("limit ").append(batchSize)
			.append(" offset ").append(index).toString();
	}
}
