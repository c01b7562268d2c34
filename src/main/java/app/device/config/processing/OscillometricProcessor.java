/*
 * Estimates systolic and diastolic pressure and pulse from a cuff deflation, one pressure sample
 * per call, and shows them as display lines. A state machine waits for the unscaled pressure to
 * pass a threshold, then tracks the peak and a status message while inflated. When pressure drops
 * below the threshold after a peak over 100, it scans the filtered buffer of extra sensor 1,
 * starting 100 samples past the peak, for positive humps. It smooths their heights with a moving
 * window and finds where that envelope crosses set fractions of its maximum before and after the
 * top. Those crossing indices are read from this channel's filtered buffer as pressures, and the
 * mean hump spacing gives the pulse.
 */
package app.device.config.processing;

import lib.geo.Point;
import app.core.Channel;
import app.util.NumberUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OscillometricProcessor extends Processor {

    public int state = 0;
    public double meanPressureThreshold = 50;
    public double ratioSys = 0.58;
    public double ratioDias = 0.9;

    public int peakIndex = -1;
    public double peakPressure = 0;

    public int windowSize = 9;

    //текстовое состояние для отображения на экране кюветы
    public String nibpValSys = "";
    public String nsbpValMean = "";
    public String nibpValDias = "";

    public OscillometricProcessor(String name) {
        super(name);
    }


    @Override
    public ProcessResult process(double value, Channel channel) {
        ProcessResult processResult = new ProcessResult();
        processResult.value = value;
        //добавляем в список строки на табло
        processResult.lines.add("");
        processResult.lines.add("");
        processResult.lines.add("");
        processResult.lines.add("");


        // Inverts the add-plus-multiply mapping used below to turn buffer levels into displayed
        // values, so the thresholds here compare against the unscaled level.
        double currentValue = (value - channel.getSiAddAt(channel.config.modeIndex)) / channel.getSiMultAt(channel.config.modeIndex);

        double maxThr = 180;//можно вынести в коэффициент
        // The threshold is reread from coefD on every call.
        meanPressureThreshold = channel.getCoefD();
        if (state == 0)
        {
            channel.statusMessage = "MESSAGE_INFLATE_THE_CUFF";
            processResult.lines.set(0, channel.statusMessage);
            if (currentValue > meanPressureThreshold)
                 state = 1;
        }
        else if (state == 1)
        {
            if (currentValue > meanPressureThreshold) {
                if (peakPressure<currentValue) {
                    peakPressure = currentValue;
                    // The later hump scan starts at this index, 100 samples past the peak's write
                    // position.
                    peakIndex = 100 + channel.writePos-1;
                }

                 // Above 140, the cuff counts as inflated; below it, the inflate prompt stays, and
                 // above 100 the old results are cleared so they are not shown during a new
                 // measurement.
                 if (peakPressure>maxThr || peakPressure>140)
                 {//манжета надута
                     channel.statusMessage = "MESSAGE_THE_CUFF_IS_INFLATED";
                 }
                 else
                 {//манжета пока не надута
                     channel.statusMessage = "MESSAGE_INFLATE_THE_CUFF";
                     if (peakPressure>100)
                     {
                         nibpValSys = "";
                         nsbpValMean = "";
                         nibpValDias = "";
                     }
                 }
                processResult.lines.set(0, channel.statusMessage);
            }
            else
            {//начало сдува
                // A peak of 100 or less ends the cycle with no new results.
                if (peakPressure > 100)
                {
                    int start = peakIndex;

                    List<String> results = new ArrayList<>();
                    //ПОИСК МАКСИМУМОВ
                    Channel extraChannel = null;
                    extraChannel = channel.getExtraSensor(1);
                    if (extraChannel != null) {
                        // The scan runs up to extra sensor 1's current write position.
                        int stop =  extraChannel.writePos;
                        //структура - массив хранения максимумов
                        Point[] localMaxes = new Point[0];


                        // Finds the largest positive value in the scan range, used as the
                        // reference for the 30% cutoff; the -1 sentinel is turned into 0 on the
                        // first sample, which itself is not compared.
                        double maxValue = -1;//условный максимум на графике
                        for (int i = start; i < stop; i++) {
                            if (maxValue != -1 && extraChannel.filteredBuffer[i] > 0) {//если все еще ищется локальный максимум и текущее значение больше нуля
                                if (maxValue < extraChannel.filteredBuffer[i])
                                    maxValue = extraChannel.filteredBuffer[i];
                            } else if (maxValue == -1) maxValue = 0;//если нет максимума выставляем ноль для корректной работы алгоритма
                        }

                        // A hump is a run of positive samples whose top is tracked; the first
                        // non-positive sample closes it, and it is kept only if it is above 30% of
                        // the maximum. E.g. with a maximum of 10, a hump of 2.5 is dropped and one
                        // of 4 is kept. A hump still open at the end of the range is not kept.
                        double localMaxX = -1;//координаты локального максимума
                        double localMaxY = -1;
                        for (int i = start; i < stop; i++) {
                            if (localMaxY != -1 && extraChannel.filteredBuffer[i] > 0) {//выполняется при продолжении поиска
                                if (localMaxY < extraChannel.filteredBuffer[i]) {//пока можем увеличивать максимум
                                    localMaxY = extraChannel.filteredBuffer[i];
                                    localMaxX = i;
                                }
                            } else {//когда данные в минусе или закончился поиск локального максимума
                                if ((localMaxY != 0) && (localMaxY > maxValue * 0.3)) {//не должно быть нуля
                                    localMaxes = Arrays.copyOf(localMaxes, localMaxes.length + 1);
                                    localMaxes[localMaxes.length - 1] = new Point();
                                    localMaxes[localMaxes.length - 1].X = localMaxX;
                                    localMaxes[localMaxes.length - 1].Y = localMaxY;
                                }

                                localMaxY = 0;
                                localMaxX = -1;
                            }

                        }//end for


                        //для вычисления пульса и значений на экране
                        double sumSignalPeriod = 0;
                        double pulseValue;

                        //простейшее сглаживание
                        windowSize = (int) extraChannel.getCoefF();

                        Point[] tmx = localMaxes;
                        // Half the window, rounded down, is the number of neighbours taken on each
                        // side; windowSize comes from extra sensor 1's coefF.
                        int midSize = (int) (windowSize / 2);
                        // Each smoothed Y averages the point with up to midSize neighbours per
                        // side, fewer at the edges, and X is unchanged; e.g. midSize 2 at i = 0
                        // averages points 0, 1 and 2.
                        Point[] newMases = new Point[tmx.length];
                        //среднее по окну из соседних точек
                        for (int i = 0; i < tmx.length; i++) {
                            newMases[i] = new Point();
                            newMases[i].X = tmx[i].X;
                            newMases[i].Y = tmx[i].Y;

                            double averageIn = 0;
                            int count = 0;
                            for (int j = 1; j <= midSize; j++) {
                                if ((i - j) >= 0) {
                                    averageIn = averageIn + tmx[i - j].Y;
                                    count++;
                                }
                                if (i + j < tmx.length) {
                                    averageIn = averageIn + tmx[i + j].Y;
                                    count++;
                                }
                            }
                            averageIn = averageIn + tmx[i].Y;
                            count++;

                            newMases[i].Y = averageIn / count;

                            //сейчас также вычисляется дельта по оси х у соседей для вычисления пульса
                            if (i > 0) {
                                // The summed gaps equal the last X minus the first X; dividing by
                                // the number of gaps gives the mean hump spacing.
                                sumSignalPeriod += newMases[i].X - newMases[i - 1].X;
                            }
                        }
                        //есть новые точки - находятся их координаты у - это значения на табло
                        tmx = newMases;

                        double maxY = 0;
                        {
                            // maxi stays -1 only when no hump was kept, and then neither search
                            // loop runs.
                            int maxi = -1;
                            for (int i = 0; i < tmx.length; i++) {
                                if (maxY < tmx[i].Y) {
                                    maxY = tmx[i].Y;
                                    maxi = i;
                                }
                            }
                            // Period times mean spacing gives seconds per beat; e.g. 0.01 s × 80
                            // samples = 0.8 s, so 75 per minute. With fewer than two humps the
                            // result is not finite, and the pulse text falls back to
                            // MESSAGE_NOT_FOUND.
                            pulseValue = 60 / (channel.getSamplePeriod() * sumSignalPeriod / (tmx.length - 1));

                            Point a;
                            Point b;

                            //СИС шаг назад
                            int indexS = -1;
                            ratioSys = extraChannel.getCoefD();

                            // Walks left from the top to the first rising segment whose ends
                            // bracket ratioSys × maxY, then interpolates X linearly; e.g. level
                            // 5.8 between (200, 4) and (280, 8) gives 200 + 1.8 × 80 / 4 = 236.
                            for (int i = maxi - 1; i >= 0; i--) {
                                a = tmx[i];//начало отрезка
                                b = tmx[i + 1];
                                double Level = maxY * ratioSys;//уровень по y от максимального значения
                                if ((Level > a.Y) && (Level < b.Y)) {

                                    //Вычисляем x
                                    double ki = Level - a.Y;
                                    double li = b.Y - a.Y;

                                    double zi = (ki * (b.X - a.X)) / li;
                                    double xval = a.X + zi;//Значение + начало отрезка по координате х

                                    // The interpolated position is rounded to a whole sample
                                    // index.
                                    int xINT = (int) NumberUtil.roundDecimals(xval, 0, false);
                                    indexS = xINT;//записываем в левый
                                    break;//не идем дальше
                                }
                            }

                            //ДИАС шаг вперед
                            int indexD = -1;
                            ratioDias = extraChannel.getCoefE();
                            // Walks right to the first falling segment that brackets ratioDias ×
                            // maxY; the same formula works with ki and li both negative, e.g.
                            // level 9 between (500, 10) and (580, 8) gives 500 + (-1 × 80) / -2 =
                            // 540.
                            for (int i = maxi; i < tmx.length - 1; i++) {
                                a = tmx[i];//начало отрезка
                                b = tmx[i + 1];
                                double Level = maxY * ratioDias;//уровень по y от максимального значения
                                if ((Level < a.Y) && (Level > b.Y)) {
                                    //Вычисляем x
                                    double ki = Level - a.Y;
                                    double li = b.Y - a.Y;

                                    double zi = (ki * (b.X - a.X)) / li;
                                    double xval = a.X + zi;//Значение + начало отрезка по координате х

                                    int xINT = (int) NumberUtil.roundDecimals(xval, 0, false);
                                    indexD = xINT;
                                    break;//не идем дальше
                                }
                            }


                                String valS = "MESSAGE_NOT_FOUND";
                                if ((indexS != -1) && (NumberUtil.isFinite(indexS))) {
                                    // The index found on extra sensor 1 is read from this
                                    // channel's filtered buffer, then mapped as add + mult × level
                                    // and shown to 2 decimals with the unit name.
                                    double levelS = channel.filteredBuffer[indexS];

                                    levelS = channel.getSiMultAt(channel.config.modeIndex) * levelS;
                                    valS = NumberUtil.roundDecimals(channel.getSiAddAt(channel.config.modeIndex) + levelS, 2, false) + " " + channel.getSiUnitName();
                                }
                                String valD = "MESSAGE_NOT_FOUND";
                                if ((indexD != -1) && (NumberUtil.isFinite(indexD))) {
                                    double levelD = channel.filteredBuffer[indexD];

                                    levelD = channel.getSiMultAt(channel.config.modeIndex) * levelD;
                                    valD = NumberUtil.roundDecimals(channel.getSiAddAt(channel.config.modeIndex) + levelD, 2, false) + " " + channel.getSiUnitName();
                                }
                                String valP = "MESSAGE_NOT_FOUND";
                                if (NumberUtil.isFinite(pulseValue)) {
                                    valP = "" + NumberUtil.roundDecimals(pulseValue, 2, false) + " уд/мин";
                                }

                                results.add(valS);
                                results.add(valD);
                                results.add(valP);

                        }

                    }
                    if (results.size() == 3) {
                        nibpValSys = results.get(0);
                        nsbpValMean = results.get(1);
                        nibpValDias = results.get(2);
                    }
                }
                //Конец обсчета
                state = 0;
                // The peak is cleared, like the state just above, whether or not results were
                // produced.
                peakPressure = 0;
            }
        }
        processResult.lines.set(1, nibpValSys);
        processResult.lines.set(2, nsbpValMean);
        processResult.lines.set(3, nibpValDias);

        return processResult;
    }
}
