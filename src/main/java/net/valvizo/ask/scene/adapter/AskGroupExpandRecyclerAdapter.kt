/*
 * Shows a flat list of header and child rows in a RecyclerView, where tapping a header collapses
 * or expands the child rows that follow it. The adapter works directly on the caller's data list.
 * getItemViewType reads each item's type, and onCreateViewHolder inflates a header or child layout
 * from it. onBindViewHolder fills the holder, picks a color set from unitNumber and picks a shape
 * from the row's position. Collapsing a header moves the CHILD rows after it out of data into that
 * header's invisibleChildren, and expanding puts them back, so row positions shift after every
 * toggle. Row taps are passed to the AskGroupExpandRecyclerItemInterface callback.
 */
package net.valvizo.ask.scene.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import me.crosswall.lib.coverflow.core.Utils
import net.valvizo.ask.R
import net.valvizo.ask.scene.adapter.viewHolder.AskGroupExpandHeaderViewHolder
import net.valvizo.ask.scene.adapter.viewHolder.AskGroupExpandItemViewHolder

//expandable recyclerView adapter
class AskGroupExpandRecyclerAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list reference is stored as given, so the caller's list and the adapter's rows change
     * together when headers toggle.
     */
    private var data: ArrayList<ExpandListItem>

    /**
     * Chooses the color set: 0 to 7 give blue, yellow, purple, pink, orange, green, gray and red
     * header backgrounds, and any other value sets no header background.
     */
    private val unitNumber : Int

    val askGroupExpandRecyclerItemInterface: AskGroupExpandRecyclerItemInterface

    constructor( data: ArrayList<ExpandListItem>, unitNumber : Int, askGroupExpandRecyclerItemInterface : AskGroupExpandRecyclerItemInterface){
        this.data = data
        this.unitNumber = unitNumber
        this.askGroupExpandRecyclerItemInterface = askGroupExpandRecyclerItemInterface
    }

    /**
     * Returns HEADER or CHILD from the item, which decides both which holder is created and which
     * branch onBindViewHolder takes.
     */
    override fun getItemViewType(position: Int) = data[position].getType()

    override fun getItemCount(): Int = data.size

    /**
     * Any type other than HEADER gets the child layout, so a type besides 0 and 1 still creates an
     * item holder, but onBindViewHolder then binds nothing for it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        if (type == HEADER) {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view : View = inflater.inflate(R.layout.item_recyclerview_center_header, parent, false)

            return AskGroupExpandHeaderViewHolder(view, unitNumber)
        }else{
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view : View = inflater.inflate(R.layout.item_recyclerview_center_group_sub, parent, false)
            return AskGroupExpandItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        when (item.getType()) {
            HEADER -> {
                val itemController = holder as AskGroupExpandHeaderViewHolder

                // Stored so the click handler can find this header's current index later, because
                // the bound position goes stale once rows are removed or inserted.
                itemController.refferalGroupExpandListItem = item
                itemController.headerTitle.text = item.text
                itemController.headerNumTitle.text = item.numText
                var mParam= itemController.itemView.getLayoutParams() as RecyclerView.LayoutParams

                // Margins are reset first because holders are recycled, and a holder last bound as
                // the final row would otherwise keep its 30 dp bottom margin.
                mParam.setMargins(0, 0, 0, 0)
                itemController.itemView.setLayoutParams(mParam)

                // Position 0 is tested first, so a list holding only one header gets the top
                // background, not the last one, and keeps its underline.
                if(position == 0) {
                    //first title

                    itemController.underLineView.visibility = View.VISIBLE;

                    when (unitNumber) {
                        0 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_blue_top);
                        }
                        1 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_yellow_top);
                        }
                        2 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_purple_top);
                        }
                        3 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_pink_top);
                        }
                        4 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_orange_top);
                        }
                        5 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_green_top);
                        }
                        6 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_gray_top);
                        }
                        7 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_red_top);
                        }
                    }

                }else if(position == this.data.size-1){
                    //last title

                    itemController.underLineView.visibility = View.GONE;

                    mParam= itemController.itemView.getLayoutParams() as RecyclerView.LayoutParams

                    // The final row gets a 30 dp bottom margin, converted to pixels with the
                    // view's context, which leaves space below the list.
                    mParam.setMargins(0, 0, 0, Utils.convertDpToPixel(30f, itemController.container.getContext()).toInt())
                    itemController.itemView.setLayoutParams(mParam)

                    when (unitNumber) {
                        0 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_blue_last);
                        }
                        1 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_yellow_last);
                        }
                        2 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_purple_last);
                        }
                        3 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_pink_last);
                        }
                        4 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_orange_last);
                        }
                        5 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_green_last);
                        }
                        6 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_gray_last);
                        }
                        7 -> {
                            itemController.container.setBackgroundResource(R.drawable.list_head_red_last);
                        }
                    }

                }else{
                    //idle title

                    itemController.underLineView.visibility = View.VISIBLE;

                    // Middle headers use plain color resources, not the shaped top and last
                    // drawables.
                    when (unitNumber) {
                        0 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_blue);
                        }
                        1 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_yellow);
                        }
                        2 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_purple);
                        }
                        3 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_pink);
                        }
                        4 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_orange);
                        }
                        5 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_green);
                        }
                        6 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_gray);
                        }
                        7 -> {
                            itemController.container.setBackgroundResource(R.color.ask_rel_header_bg_red);
                        }
                    }
                }

                // A null invisibleChildren means the header is expanded. Any list, even an empty
                // one, means collapsed.
                if(item.invisibleChildren == null){
                    itemController.btnExpandToggle.setImageResource(R.drawable.ask_ico_title_expanded)
                }else{
                    itemController.btnExpandToggle.setImageResource(R.drawable.ask_ico_title_contracted)
                }

                // The listener is replaced on every bind and captures this item, so a recycled
                // holder always toggles the header it last showed.
                itemController.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (item.invisibleChildren == null) {
                            // collapse: move the following child rows into invisibleChildren
                            item.invisibleChildren = ArrayList<ExpandListItem>();
                            var count = 0;
                            // indexOf compares with equals, which ExpandListItem does not
                            // override, so this finds this exact header object wherever it now
                            // sits.
                            val pos = data.indexOf(itemController.refferalGroupExpandListItem as ExpandListItem)
                            // Removing again and again at pos + 1 pulls out consecutive CHILD rows
                            // until the next header or the end of the list. For data [H, C1, C2,
                            // H2] with the header at 0, C1 and then C2 are removed, count becomes
                            // 2, and invisibleChildren becomes [C1, C2].
                            while (data.size > pos + 1 && data[pos + 1].getType() == CHILD) {
                                item.invisibleChildren!!.add(data.removeAt(pos + 1));
                                count++;
                            }

                            // A header with no children leaves count at 0, yet it still switches
                            // to the collapsed icon and holds an empty hidden list.
                            notifyItemRangeRemoved(pos + 1, count);
                            itemController.btnExpandToggle.setImageResource(R.drawable.ask_ico_title_contracted);
                        } else {
                            // expand: put the hidden child rows back after the header
                            val pos = data.indexOf(itemController.refferalGroupExpandListItem as ExpandListItem)
                            // Children go back in their stored order, starting right after the
                            // header. With pos 0 and two hidden rows, index ends at 3 and the
                            // inserted count is 3 - 0 - 1 = 2.
                            var index = pos + 1;
                            for(i in item.invisibleChildren!!){
                                data.add(index, i);
                                index++;
                            }
                            notifyItemRangeInserted(pos + 1, index - pos - 1);
                            itemController.btnExpandToggle.setImageResource(R.drawable.ask_ico_title_expanded);

                            // Set back to null so the next click collapses again and later binds
                            // show the expanded icon.
                            item.invisibleChildren = null;
                        }

                        // Rebinds every row after the ranged notification, which also updates
                        // which row is now first or last, and with it that row's background and
                        // margin.
                        notifyDataSetChanged();
                    }
                })

                // Header status icon: null hides the icon but keeps its space, true shows the
                // complete icon, and false shows the not-yet-studied icon.
                when(item.complete){
                    null -> {
                        //제작 예정
                        itemController.statusView.visibility = View.INVISIBLE
                    }
                    true -> {
                        //이전에 완료한 강좌
                        itemController.statusView.visibility = View.VISIBLE
                        itemController.statusView.setImageResource(R.drawable.ask_ico_cs_complete)
                    }
                    false -> {
                        //아직 완료하지 않은 강좌
                        itemController.statusView.visibility = View.VISIBLE
                        itemController.statusView.setImageResource(R.drawable.ask_ico_cs_toststudy)
                    }
                }

                itemController.titleContainer.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // numText is forced non-null here, so a header built without numText
                        // throws when its title is clicked.
                        askGroupExpandRecyclerItemInterface.onChapterClick(item.id, item.numText!!)
                    }
                })

            }

            CHILD -> {
                val itemController = holder as AskGroupExpandItemViewHolder
                itemController.subTitle.text = item.text
                itemController.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        askGroupExpandRecyclerItemInterface.onGroupClick(item.id, item.text)
                    }
                })

                // Only true marks the child green. Both false and null use the idle color.
                if(item.complete == true){
                    itemController.completeView.setBackgroundResource(R.color.point_green)
                }else{
                    itemController.completeView.setBackgroundResource(R.color.point_idle)
                }

                // The last child closes the card with the last background, a 30 dp bottom margin
                // and no underline. Other children get zero margin, a white background and a
                // visible underline.
                if(position == this.data.size-1){

                    var mParam= itemController.itemView.getLayoutParams() as RecyclerView.LayoutParams

                    mParam.setMargins(0, 0, 0, Utils.convertDpToPixel(30f, itemController.container.getContext()).toInt())
                    itemController.itemView.setLayoutParams(mParam)

                    itemController.container.setBackgroundResource(R.drawable.list_center_last);

                    itemController.underLineView.visibility = View.INVISIBLE;
                }else{

                    var mParam= itemController.itemView.getLayoutParams() as RecyclerView.LayoutParams

                    mParam.setMargins(0, 0, 0, 0)
                    itemController.itemView.setLayoutParams(mParam)

                    itemController.container.setBackgroundResource(R.color.white);

                    itemController.underLineView.visibility = View.VISIBLE;
                }

            }
        }
    }

    /**
     * One row of the list, either a header or a child depending on type. Headers also carry
     * numText and may hold their collapsed children.
     */
    class ExpandListItem {
        lateinit var id: String
        /**
         * Defaults to 0, which equals HEADER, so an item made with the no-argument constructor is
         * treated as a header.
         */
        private var type: Int = 0
        lateinit var text: String
        var numText: String? = null
            private set
        /**
         * Three states: true for done, false for not done, and null, which hides the header status
         * icon.
         */
        var complete: Boolean? = false
            private set
        /**
         * Holds the children hidden while the header is collapsed. Only headers read it.
         */
        var invisibleChildren: ArrayList<ExpandListItem>? = null

        /**
         * Leaves id and text unset, so reading either before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        constructor(){
            this.complete = false;
        }
        constructor(id: String, type: Int, text: String, complete: Boolean?) {
            this.complete = false;
            this.id = id;
            this.type = type
            this.text = text;
            this.complete = complete;
        }

        constructor(id: String, type: Int, numText: String, text: String, complete: Boolean?) {
            this.complete = false;
            this.id = id;
            this.type = type
            this.text = text;
            this.numText = numText
            this.complete = complete;
        }

        /**
         * A non-null children list makes the header start collapsed, with those rows absent from
         * data until it is expanded.
         */
        constructor(id: String, type: Int, numText: String, text: String, children: ArrayList<ExpandListItem>?, complete: Boolean?) {
            this.complete = false;
            this.id = id;
            this.type = type
            this.text = text;
            this.numText = numText
            this.invisibleChildren = children;
            this.complete = complete;
        }

        fun getType(): Int {
            return type
        }
    }

    /**
     * Receives taps: onGroupClick for a child row with its id and text, and onChapterClick for a
     * header's title area with its id and numText.
     */
    interface AskGroupExpandRecyclerItemInterface{
        fun onGroupClick(groupId: String, groupName: String)
        fun onChapterClick(chapterId: String, chapterNumText: String)
    }

    /**
     * Type codes returned by getType. The adapter's branches test only these two values.
     */
    companion object {
        val HEADER = 0
        val CHILD = 1
    }
}
