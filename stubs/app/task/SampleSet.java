// Stands for a Media3 Transformer sample pipeline holding its pending delivery step.
package app.task;

public class SampleSet {
    public s3.TickDeliveryTask deliveryTask;
}
