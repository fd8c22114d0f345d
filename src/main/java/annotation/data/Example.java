/*
 * Sets up a database connection, rebuilds the annotation table and fills it with Sentence, Token
 * and Drug rows for two short documents. It then marks Drug as the target type and prints the
 * token lists that SentenceGenerator builds, one batch at a time. The table must be rebuilt and
 * filled before getSentences runs, because the generator reads these same rows. getSentences must
 * come before the first next(), and the sentence lists are read only after next() returns true.
 */
package annotation.data;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads two small documents into the annotation table and prints their sentences with each Drug
 * annotation masked. The JDBC URL comes from the system property annotation.jdbc.url or the
 * environment variable ANNOTATION_JDBC_URL, by default the local MariaDB database test as root.
 */
public class Example
{
	public static String getJdbcUrl()
	{
		// The system property wins over the environment variable because the environment value is
		// only the default passed to getProperty. That default is null when the variable is unset.
		String url = System.getProperty("annotation.jdbc.url", System.getenv("ANNOTATION_JDBC_URL"));
		// Neither source was set, so the local fallback URL is used.
		if(url == null)
		{
			url = "jdbc:mariadb://localhost:3306/test?user=root";
		}
		return url;
	}

	// drops the annotation table and creates it again from the shipped schema
	public static void createTable(Connection conn) throws Exception
	{
		// The schema script is read from the classpath root. try-with-resources closes both the
		// stream and the statement even when a statement fails.
		try(InputStream in = Example.class.getResourceAsStream("/annotation.sql");
			Statement stmt = conn.createStatement())
		{
			// Dropping the table first means every run starts from an empty table, whatever an
			// earlier run left behind.
			stmt.execute("drop table if exists annotation");
			// The whole script is decoded as UTF-8 and sent as one statement string.
			stmt.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws Exception
	{
		try(Connection conn = DriverManager.getConnection(getJdbcUrl()))
		{
			createTable(conn);
			// The column order matches each row below. end is quoted with backticks, as
			// DBConnection.reservedQuote notes for reserved names.
			PreparedStatement pstmt = conn.prepareStatement("insert into annotation "
				+ "(id, document_id, annotation_type, start, `end`, features) values (?, ?, ?, ?, ?, ?)");
			// id, document_id, annotation_type, start, end, features
			Object[][] rows = {
				{1, 1, "Sentence", 0, 29, "{}"},
				{2, 1, "Token", 0, 8, "{\"kind\":\"word\",\"string\":\"Patients\"}"},
				{3, 1, "Token", 9, 13, "{\"kind\":\"word\",\"string\":\"took\"}"},
				{4, 1, "Token", 14, 21, "{\"kind\":\"word\",\"string\":\"aspirin\"}"},
				{5, 1, "Token", 22, 27, "{\"kind\":\"word\",\"string\":\"daily\"}"},
				{6, 1, "Token", 28, 29, "{\"kind\":\"punctuation\",\"string\":\".\"}"},
				{7, 1, "Drug", 14, 21, "{}"},
				{8, 2, "Sentence", 0, 31, "{}"},
				{9, 2, "Token", 0, 3, "{\"kind\":\"word\",\"string\":\"She\"}"},
				{10, 2, "Token", 4, 7, "{\"kind\":\"word\",\"string\":\"was\"}"},
				{11, 2, "Token", 8, 13, "{\"kind\":\"word\",\"string\":\"given\"}"},
				{12, 2, "Token", 14, 21, "{\"kind\":\"word\",\"string\":\"vitamin\"}"},
				{13, 2, "Token", 22, 23, "{\"kind\":\"word\",\"string\":\"C\"}"},
				{14, 2, "Token", 24, 29, "{\"kind\":\"word\",\"string\":\"twice\"}"},
				{15, 2, "Token", 30, 31, "{\"kind\":\"punctuation\",\"string\":\".\"}"},
				{16, 2, "Drug", 14, 23, "{}"}
			};
			// Offsets are character positions in each document's text. In document 1, "aspirin"
			// spans 14 to 21, and the Drug row repeats that span. In document 2, the Drug row
			// spans 14 to 23, covering both "vitamin" and "C".
			for(Object[] row : rows)
			{
				for(int i = 0; i < row.length; i++)
				{
					// JDBC parameters are 1-based, so array index 0 fills the first placeholder.
					pstmt.setObject(i + 1, row[i]);
				}
				pstmt.executeUpdate();
			}
			pstmt.close();

			Map<String,Object> drugCond = new HashMap<String,Object>();
			drugCond.put("AnnotationType", "Drug");
			// $Target$ marks Drug as the annotation to single out in each sentence, rather than
			// just any condition to match.
			drugCond.put("$Target$", true);
			List<Map<String,Object>> annotCondList = new ArrayList<Map<String,Object>>();
			annotCondList.add(drugCond);

			SentenceGenerator sentGen = new SentenceGenerator(conn);
			sentGen.getSentences("annotation", annotCondList, SentenceGenerator.SortType.NONE);
			// Each true result loads one batch into getSentList and getSentMap. The loop ends when
			// no batch is left.
			while(sentGen.next())
			{
				for(Sentence sent : sentGen.getSentList())
				{
					System.out.println("doc " + sent.getDocID() + ", sentence " + sent.getSentID()
						+ ": " + sent.getToks());
				}
				System.out.println("sentMap: " + sentGen.getSentMap());
			}
		}
	}
}
