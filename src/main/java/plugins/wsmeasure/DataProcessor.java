package plugins.wsmeasure;

// Data processing periods of the data logger.
class DataProcessor {

	// data younger than T2 may still change (meters polled late, csv imports): CostRates keeps its cost cache from T2 before now
	static final long T2 = 2 * 24 * 3600 * 1000L;
}
