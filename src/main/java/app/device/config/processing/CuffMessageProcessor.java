/*
 * Builds four display lines from a cuff pressure sample on each call, passing the sample through
 * as the value. A two-state machine switches on pressure above 50. While waiting, it shows a
 * status message from extra sensor 0, or else copies systolic, mean and diastolic texts from extra
 * sensors 1 to 3. While inflated, it tracks the peak pressure and clears those texts once the peak
 * is above 100 but not above 140. The texts live in fields, so they stay displayed across calls.
 */
package app.device.config.processing;

import app.core.Channel;

public class CuffMessageProcessor extends Processor {

    public int state = 0;
    public double peakPressure;

    //текстовое состояние для отображения на экране кюветы
    public String nibpValSys = "";
    public String nsbpValMean = "";
    public String nibpValDias = "";

    public CuffMessageProcessor(String name) {
        super(name);
        peakPressure = 0;
    }


    @Override
    public ProcessResult process(double currentValue, Channel channel) {
        // Four blank lines are added below so the set calls at the end can replace them by index.
        ProcessResult processResult = new ProcessResult();

        processResult.value = currentValue;

        //добавляем в список строки на табло
        processResult.lines.add("");
        processResult.lines.add("");
        processResult.lines.add("");
        processResult.lines.add("");

        //сам обсчет - простой автомат
        String cuffMessage = "MESSAGE_INFLATE_THE_CUFF";
        if (state == 0) {//ожидание надутия манжеты
            if ((channel.getExtraSensor(0) != null) && !channel.getExtraSensor(0).statusMessage.isEmpty())
            {
                cuffMessage = channel.getExtraSensor(0).statusMessage;
            }
            else {
                Channel sw = channel.getExtraSensor(1);
                Channel se = channel.getExtraSensor(2);
                Channel ed = channel.getExtraSensor(3);
                // All three sensors must exist; otherwise the texts from earlier calls remain.
                if ((sw != null) && (se != null) && (ed != null)) {
                    nibpValSys = channel.getExtraSensor(1).secondValueText;
                    nsbpValMean = channel.getExtraSensor(2).firstValueText;
                    nibpValDias = channel.getExtraSensor(3).getValueText() + " " + channel.getExtraSensor(3).getSiUnitName();
                }
            }

            if (currentValue > 50) {//манжета отслеживание простым условием
                state = 1;
            }
        } else if (state == 1) {//надул манжету, ждем пока спустится
            if (currentValue > 50) {
                if (peakPressure < currentValue) //для вычисления значений на табло
                    peakPressure = currentValue;

                // Above 140, only the sensor status can change the message; the stored texts are
                // left as they are.
                if (peakPressure > 140) {
                    if ((channel.getExtraSensor(0) != null) && !channel.getExtraSensor(0).statusMessage.isEmpty())
                        cuffMessage = channel.getExtraSensor(0).statusMessage;
                }
                else if (peakPressure > 100)
                {
                    nibpValSys = "";
                    nsbpValMean = "";
                    nibpValDias = "";
                }
            }
            else {
                // Pressure at or below 50 ends the cycle and clears the peak for the next
                // inflation.
                state = 0;
                peakPressure = 0;
            }
        }

        //обновление значений на табло
        processResult.lines.set(0, cuffMessage);
        processResult.lines.set(1, nibpValSys);
        processResult.lines.set(2, nsbpValMean);
        processResult.lines.set(3, nibpValDias);

        return processResult;
    }
}
